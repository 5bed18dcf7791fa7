package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed access to SharedPreferences. Every holder built from a Context uses the one library store,
 * so a value written through one holder is read by all others.
 */
public class PreferencesHolder {
    public static final String LIBRARY_PREFERENCES = "DialMyAppLibrary_preferences";

    private final SharedPreferences preferences;

    public PreferencesHolder(Context context) {
        this(context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(LIBRARY_PREFERENCES, Context.MODE_PRIVATE)
                : context.getSharedPreferences(LIBRARY_PREFERENCES, Context.MODE_PRIVATE));
    }

    public PreferencesHolder(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Never null; a copy, so callers may change it.
     */
    public Set<String> getStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, null);
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
