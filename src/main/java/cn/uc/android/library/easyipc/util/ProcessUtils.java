/*
 * Finds the name of the current process and caches it in a static field, so only the first call
 * does any lookup. It tries /proc/self/cmdline, then the app's running processes from
 * ActivityManager on API 21 and above, then the application's process name. runInProcess and
 * runInMainProcess use that name to run a task only when the current process matches, the main
 * process being the one named after the package.
 */
package cn.uc.android.library.easyipc.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ProcessUtils {
    private static String processName;

    public static void runInMainProcess(Context context, final Runnable runnable) {
        runInProcess(context, context.getPackageName(), runnable);
    }

    public static void runInProcess(Context context, final String processName, final Runnable runnable) {
        final String currentProcess = currentProcessName(context);
        if (processName.equals(currentProcess)) {
            // The runnable runs synchronously on the calling thread; in any other process it is
            // skipped without notice.
            runnable.run();
        }
    }

    public static String currentProcessName(Context context) {
        if (processName != null) {
            return processName;
        }

        File file = new File("/proc/self/cmdline");
        if (file.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String processName = reader.readLine();
                if (!TextUtils.isEmpty(processName)) {
                    // trim also strips trailing NUL bytes, since they are below space, so
                    // "pkg:remote\0" is cached as "pkg:remote".
                    ProcessUtils.processName = processName.trim();
                    return ProcessUtils.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        // The entry whose pid equals this process's pid names this process.
                        if (info.pid == android.os.Process.myPid()) {
                            processName = info.processName.trim();
                            return processName;
                        }
                    }
                }
            }
        }

        // Used only when neither source above gave a name, and cached like them.
        processName = context.getApplicationInfo().processName;
        return processName;
    }
}
