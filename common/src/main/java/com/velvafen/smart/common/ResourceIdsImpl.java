/*
 * Maps view id names to resource ids and back through the app package's Resources, so configured
 * events can name views by their id name.
 */
package com.velvafen.smart.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Id names of the app's views, read from the Context's Resources.
 */
public class ResourceIdsImpl implements ResourceIds {

    private final Resources resources;
    private final String packageName;

    public ResourceIdsImpl(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    @Override
    public boolean knownIdName(String name) {
        // getIdentifier answers 0 for a name with no id resource, so 0 means unknown.
        return idFromName(name) != 0;
    }

    @Override
    public int idFromName(String name) {
        return resources.getIdentifier(name, "id", packageName);
    }

    @Override
    public String nameForId(int id) {
        // NO_ID is -1 and names no resource, so the lookup is skipped.
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
