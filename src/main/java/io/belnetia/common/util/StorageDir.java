/*
 * Resolves the folder used for app storage: a path saved in preferences when set, or a fixed
 * folder under external storage. setStorageDir writes the preference that getStorageDir reads.
 * Both directory helpers delete a plain file in the way and create the folder when it is not a
 * directory.
 */
package io.belnetia.common.util;

import android.os.Environment;
import android.text.TextUtils;

import io.belnetia.app.MainApplication;

import java.io.File;

public class StorageDir {

    public static final String defaultDirName = 
            com.StringDecoder.decode(new byte[]{}, "");

    public static final String subDirName = 
            com.StringDecoder.decode(new byte[]{}, "");

    public static final String cacheDirName = 
            com.StringDecoder.decode(new byte[]{}, "");
    public static final String storageDirPrefKey = 
            com.StringDecoder.decode(new byte[]{}, "");

    public static File getStorageDir() {
        String pathName = PreferenceStore.getString(MainApplication.getAppContext(),
                storageDirPrefKey);
        // A missing or empty preference falls back to the default folder.
        if (!TextUtils.isEmpty(pathName)) {
            return customDir(pathName);
        }
        return externalDir(defaultDirName);
    }

    /**
     * The path is stored unchecked and used on the next getStorageDir; an empty string restores
     * the default.
     */
    public static void setStorageDir(String newDir) {
        PreferenceStore.putString(MainApplication.getAppContext(),
                storageDirPrefKey, newDir);
    }

    private static File externalDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // The delete and mkdirs results are ignored, so the returned File is given back even when
        // creation did not succeed.
        if (!dir.isDirectory()) {
            if (dir.exists())
                dir.delete();
            dir.mkdirs();
        }
        return dir;
    }

    private static File customDir(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            if (dir.exists())
                dir.delete();
            dir.mkdirs();
        }
        return dir;
    }
}
