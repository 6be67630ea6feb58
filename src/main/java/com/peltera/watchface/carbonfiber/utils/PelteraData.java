package com.peltera.watchface.carbonfiber.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's store for fetched data (weather and the time it was last checked), kept in a private
 * SharedPreferences file of its own, named by name.
 */
public class PelteraData {

    private final SharedPreferences dataPrefs;

    /**
     * The key is taken as the callers give it; this store does not use it.
     */
    public PelteraData(Context context, String name, String key) {
        dataPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return dataPrefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return dataPrefs.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        dataPrefs.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        dataPrefs.edit().putLong(key, value).commit();
    }
}
