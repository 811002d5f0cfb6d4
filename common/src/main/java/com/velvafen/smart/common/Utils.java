/*
 * Null-tolerant emptiness checks and class-name helpers for views; every method is static and
 * keeps no state.
 */
package com.velvafen.smart.common;

import android.view.View;

import java.util.List;

public class Utils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static String simpleName(View view) {
        return view.getClass().getSimpleName();
    }

    public static String canonicalName(View view) {
        // Unlike getSimpleName, this is null for anonymous and local view classes.
        return view.getClass().getCanonicalName();
    }
}
