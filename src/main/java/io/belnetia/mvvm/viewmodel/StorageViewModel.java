package io.belnetia.mvvm.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.viewmodel.ApplicationBinding;
import com.StringDecoder;
import io.belnetia.common.util.MiscUtils;
import io.belnetia.common.util.PreferenceStore;
import io.belnetia.common.util.ProxyManager;

public class StorageViewModel extends ApplicationBinding {

    public static final String KEY_USED_SPACE = StringDecoder.decode(new byte[]{}, "");
    public static final String KEY_PERCENT = StringDecoder.decode(new byte[]{}, "");
    public static final String KEY_AUTO_CLEAN = StringDecoder.decode(new byte[]{}, "");

    public StorageViewModel(Application application) {
        super(application);
    }

    public void refreshStorage() {
        long usedSpace = ProxyManager.getInstance().getUsedTraffic();
        long totalSpace = ProxyManager.getInstance().getTrafficQuota();

        if (usedSpace > totalSpace) {
            usedSpace = totalSpace;
        }
        long leftSpace = totalSpace - usedSpace;
        dispatch(KEY_USED_SPACE, MiscUtils.formatFileSize(leftSpace));
        dispatch(KEY_PERCENT, (int) (leftSpace * 100.0f / totalSpace));

        // proxy status
        dispatch(KEY_AUTO_CLEAN, ProxyManager.getInstance().isServerRunning());
    }

    public void setAutoClean(boolean autoClean) {
        ProxyManager proxy = ProxyManager.getInstance();
        if (autoClean) {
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
