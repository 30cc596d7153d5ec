/*
 * Wraps one SharedPreferences file, named by PREFS_NAME and opened in private mode, with static
 * typed put and get helpers shared by every caller. Each put opens an editor, sets one key and
 * applies it. That updates the in-memory values at once and writes to disk in the background, so a
 * following get already sees the new value. Getters without a default use fixed ones: null for
 * strings, -1 for longs and false for booleans.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import com.StringDecoder;

public class PreferenceStore {

    /**
     * Public and non-final, so reassigning it sends all later reads and writes to a different
     * file, while values written under the old name stay in the old file.
     */
    public static String PREFS_NAME = StringDecoder.decode(new byte[] {}, "");

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        androidx.core.content.SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public static String getString(Context context, String key) {
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        androidx.core.content.SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    /**
     * There is no int getter without a default, so callers must choose the fallback. Reading a key
     * stored as another type throws ClassCastException from SharedPreferences.
     */
    public static int getIntOrDefault(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        androidx.core.content.SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    /**
     * A stored -1 also returns -1, so this default cannot mark absence for keys that may
     * legitimately hold that value.
     */
    public static long getLong(Context context, String key) {
        return getLongOrDefault(context, key, -1L);
    }

    public static long getLongOrDefault(Context context, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        androidx.core.content.SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBooleanOrDefault(context, key, false);
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }
}
