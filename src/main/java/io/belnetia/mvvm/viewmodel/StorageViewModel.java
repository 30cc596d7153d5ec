/*
 * Exposes the proxy's remaining traffic allowance and its running state as bound values, and lets
 * the caller start or stop the proxy. The requested state is recorded in preferences when the
 * change takes effect. The values update only when refreshRemainingData is called;
 * setAccelerationEnabled does not refresh them.
 */
package io.belnetia.mvvm.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.viewmodel.ApplicationBinding;
import com.StringDecoder;
import io.belnetia.common.util.MiscUtils;
import io.belnetia.common.util.PreferenceStore;
import io.belnetia.common.util.ProxyManager;

public class StorageViewModel extends ApplicationBinding {

    public static final String KEY_REMAINING_DATA = StringDecoder.decode(new byte[]{}, "");
    public static final String KEY_REMAINING_PERCENT = StringDecoder.decode(new byte[]{}, "");
    public static final String KEY_RUNNING = StringDecoder.decode(new byte[]{}, "");

    public StorageViewModel(Application application) {
        super(application);
    }

    public void refreshRemainingData() {
        long usedTraffic = ProxyManager.getInstance().getUsedTraffic();
        long trafficQuota = ProxyManager.getInstance().getTrafficQuota();

        // Caps usage at the quota so remaining never goes negative. Example: quota 1000 and used
        // 250 give remaining 750 and percent (int)(750 * 100 / 1000) = 75. Used 1200 is capped to
        // 1000, which gives 0. A quota of 0 makes the float division NaN, which the int cast turns
        // into 0.
        if (usedTraffic > trafficQuota) {
            usedTraffic = trafficQuota;
        }
        long remainingTraffic = trafficQuota - usedTraffic;
        dispatch(KEY_REMAINING_DATA, MiscUtils.formatFileSize(remainingTraffic));
        dispatch(KEY_REMAINING_PERCENT, (int) (remainingTraffic * 100.0f / trafficQuota));

        // proxy status
        dispatch(KEY_RUNNING, ProxyManager.getInstance().isServerRunning());
    }

    /**
     * Starts the proxy only when it is not running, and stores true only if start reports success.
     * Stops it only when it is running, and then stores false. A request matching the current
     * state changes nothing.
     */
    public void setAccelerationEnabled(boolean enabled) {
        ProxyManager proxy = ProxyManager.getInstance();
        if (enabled) {
            // turn on service
            if (!proxy.isServerRunning()) {
                if (proxy.start()) {
                    PreferenceStore.putBoolean(getApplication(), StringDecoder.decode(new byte[]{}, ""), true);
                }
            }
        } else {
            // turn off service
            if (proxy.isServerRunning()) {
                proxy.stop();
                PreferenceStore.putBoolean(getApplication(), StringDecoder.decode(new byte[]{}, ""), false);
            }
        }
    }

}
