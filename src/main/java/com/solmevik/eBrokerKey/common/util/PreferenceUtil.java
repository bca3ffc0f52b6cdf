/*
 * Holds one static SharedPreferences handle for the private "eBrokerKey" file.
 */
package com.solmevik.eBrokerKey.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file.
 */
public class PreferenceUtil {
    private static SharedPreferences preferences;

    /**
     * This must run before any getter or commit, because until then preferences is null and every
     * call would throw.
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences("eBrokerKey", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void commitString(String key, String value) {
        // commit writes to disk on the calling thread before returning. Its success flag is
        // ignored.
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void commitBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
