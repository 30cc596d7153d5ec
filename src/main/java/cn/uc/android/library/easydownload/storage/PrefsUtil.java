/*
 * Static helpers that store and read boolean flags in one private SharedPreferences file used by
 * the library. Writes use apply(), so they are saved asynchronously, and a name that was never
 * written reads back as false.
 */
package cn.uc.android.library.easydownload.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    private static final String EASY_DOWNLOAD_PREFS = "easydownload_android";

    public static void setBooleanPref(Context context, String name,  boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(EASY_DOWNLOAD_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(name, value).apply();
    }

    public static boolean getBooleanPref(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(EASY_DOWNLOAD_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(name, false);
    }
}
