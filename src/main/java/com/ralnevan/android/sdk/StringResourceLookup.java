package com.ralnevan.android.sdk;

import android.content.Context;

/**
 * Looks up the app's string resources by name, since the SDK has no R class of its own.
 */
class StringResourceLookup {
    /**
     * Returns the app's string resource called name, or defaultValue when the app has none.
     */
    static String getString(Context context, String name, String defaultValue) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());

        return id != 0 ? context.getString(id) : defaultValue;
    }
}
