/*
 * Reads, writes and removes typed values in the application's default SharedPreferences, fetched
 * from the Context again on each call. Each getter falls back to the caller's default (null for
 * strings) when the preferences object is null, and each setter then returns false. Setters and
 * removeSyn write with commit(), so they block until the value is stored and report whether that
 * succeeded. removeAsyn uses apply() and reports nothing.
 */
package io.agora.vlive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public final class SharedPrefsUtils {

    /**
     * Private constructor, since the class only offers static methods.
     */
    private SharedPrefsUtils() { }

    public static String getStringPreference(Context ctx, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key yields null rather than an empty string.
        return null != sp ? sp.getString(key, null) : null;
    }

    public static boolean setStringPreference(Context ctx, String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Only the string setter rejects a null or empty key; the other setters pass any key
        // through to the editor.
        if (null == sp || TextUtils.isEmpty(key)) {
            return false;
        }

        Editor editor = sp.edit();
        editor.putString(key, value);
        // commit() writes synchronously and returns false if the write to storage fails.
        return editor.commit();
    }

    public static float getFloatPreference(Context ctx, String key, float defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // As with the platform getters, a key stored under another type throws ClassCastException
        // instead of returning the default.
        return null != sp ? sp.getFloat(key, defaultValue) : defaultValue;
    }

    public static boolean setFloatPreference(Context ctx, String key, float value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != sp) {
            Editor editor = sp.edit();
            editor.putFloat(key, value);
            return editor.commit();
        }
        return false;
    }

    public static long getLongPreference(Context ctx, String key, long defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Longs are stored as their own type, so a key written with setIntegerPreference throws
        // here rather than being widened.
        return null != sp ? sp.getLong(key, defaultValue) : defaultValue;
    }

    public static boolean setLongPreference(Context ctx, String key, long value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != sp) {
            Editor editor = sp.edit();
            editor.putLong(key, value);
            return editor.commit();
        }
        return false;
    }

    public static int getIntegerPreference(Context ctx, String key, int defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return null != sp ? sp.getInt(key, defaultValue) : defaultValue;
    }

    public static boolean setIntegerPreference(Context ctx, String key, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != sp) {
            Editor editor = sp.edit();
            editor.putInt(key, value);
            return editor.commit();
        }
        return false;
    }

    public static boolean getBooleanPreference(Context ctx, String key, boolean defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return null != sp ? sp.getBoolean(key, defaultValue) : defaultValue;
    }

    public static boolean setBooleanPreference(Context ctx, String key, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != sp) {
            Editor editor = sp.edit();
            editor.putBoolean(key, value);
            return editor.commit();
        }
        return false;
    }


    /**
     * Removes the key synchronously with commit().
     */
    public static boolean removeSyn(Context ctx, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != sp) {
            Editor editor = sp.edit();
            editor.remove(key);
            // The result reflects whether the write to storage succeeded.
            return editor.commit();
        }
        return false;
    }

    /**
     * Removes the key asynchronously with apply().
     */
    public static void removeAsyn(Context ctx, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != sp) {
            Editor editor = sp.edit();
            editor.remove(key);
            // apply() updates the in-memory values at once and writes to disk later, so a read
            // right after this already sees the key gone.
            editor.apply();
        }
    }
}
