package io.easyseries.permission;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the permission library io.easyseries.permission, which no registry serves: it answers at
 * once with the permissions' current grant state (the app runs no permission dialog of its own).
 */
public class PermissionHelper {

    public interface Callback {
        void onResult(String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Context context, String[] permissions, Callback callback) {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = context.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        callback.onResult(permissions, grantResults);
    }
}
