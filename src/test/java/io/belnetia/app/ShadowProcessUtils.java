/*
 * A Robolectric shadow makes ProcessUtils.currentProcessName return the context's package name, so
 * code that compares the two treats the test JVM as the app's main process; tests enable it
 * through @Config(shadows = ...).
 */
package io.belnetia.app;

import android.content.Context;

import cn.uc.android.library.easyipc.util.ProcessUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: Android names the app's main process after the package; the JVM's /proc says "java". */
@Implements(ProcessUtils.class)
public class ShadowProcessUtils {

    @Implementation
    public static String currentProcessName(Context context) {
        return context.getPackageName();
    }
}
