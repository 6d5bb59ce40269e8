/*
 * Static get and set of int and long values in one private preferences file named after the
 * package; init must run before any call.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.content.SharedPreferences;

/** Int and long settings kept in the app's SharedPreferences. */
public class PrefSave {
    private static final PrefSave instance = new PrefSave();
    private static SharedPreferences prefs;

    public static PrefSave getInstance() {
        return instance;
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public static void setInt(String key, int value) {
        // apply writes to disk in the background, but getInt sees the new value at once.
        prefs.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public static void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
