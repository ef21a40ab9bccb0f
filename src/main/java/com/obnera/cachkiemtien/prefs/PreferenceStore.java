/*
 * Reads and writes strings in the private app_preferences file, which every instance in the app
 * shares.
 */
package com.obnera.cachkiemtien.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and login state as strings, kept in one SharedPreferences file.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The value stored under key, or "" when none is stored.
     */
    public String get(String key) {
        return preferences.getString(key, "");
    }

    public void set(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // set sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
