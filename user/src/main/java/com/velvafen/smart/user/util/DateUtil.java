/*
 * Compares two instants by calendar day in the default time zone.
 */
package com.velvafen.smart.user.util;

import java.util.Calendar;

public class DateUtil {

    /**
     * True when both times fall on the same calendar day in the device's time zone.
     */
    public static boolean isTheSameDay(long firstMillis, long secondMillis) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(firstMillis);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(secondMillis);
        // Year and day of year together pick one day; day of year alone would equate the same date
        // in different years.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
