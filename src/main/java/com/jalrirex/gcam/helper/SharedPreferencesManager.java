/*
 * Writes boolean flags to a private SharedPreferences file named after the app's package, so other
 * apps cannot read them.
 */
package com.jalrirex.gcam.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {
    private final SharedPreferences preferences;

    public SharedPreferencesManager(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void push(String key, boolean value) {
        // apply writes asynchronously, so push returns before the value reaches disk.
        preferences.edit().putBoolean(key, value).apply();
    }
}
