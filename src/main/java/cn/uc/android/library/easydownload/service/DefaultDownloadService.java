/*
 * Runs the download engine inside a remote service: onInit builds an EasyDownloader and a
 * DownloadManagerImpl and registers both, so clients can reach their interfaces over IPC. It then
 * optionally resumes unfinished tasks and watches connectivity broadcasts, cancelling all
 * downloads once a Wi-Fi connection is lost. The protected hooks at the bottom set concurrency,
 * resuming, monitoring, fetch policy and the start callback. Each hook is read once during onInit,
 * so subclasses change behaviour by overriding them.
 */
package cn.uc.android.library.easydownload.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.uc.android.library.easydownload.DownloadManagerImpl;
import cn.uc.android.library.easydownload.EasyDownloader;
import cn.uc.android.library.easyipc.RemoteService;
import cn.uc.android.library.easylog.Logger;
import cn.uc.library.easydownload.DownloadTask;
import cn.uc.library.easydownload.fetch.DefaultFetcherFactory;

/**
 * 下载服务的默认实现，有特殊定制需求时继承
 *
 */

public class DefaultDownloadService extends RemoteService {
    private BroadcastReceiver networkReceiver;
    /**
     * Last Wi-Fi state seen; each broadcast is compared against it, so only a change from
     * connected to disconnected cancels tasks.
     */
    private boolean wifiConnected;

    /**
     * Final so subclasses customise only through the hooks below; RemoteService.onCreate calls
     * this once, after the base service has registered itself.
     */
    @Override
    protected final void onInit() {
        super.onInit();
        final EasyDownloader downloader = new EasyDownloader(
                DefaultDownloadService.this,
                createDownloadPolicy(),
                maxConcurrentTasks()
        );

        final DownloadManagerImpl manager = new DownloadManagerImpl(DefaultDownloadService.this, downloader);
        // Registration maps every interface these objects implement to them, which is how
        // RemoteService routes incoming calls to the downloader and the manager.
        register(downloader);
        register(manager);

        // initialize the service
        if (shouldStartTasks()) {
            manager.resumeUnfinishedTasks();
        }

        if (shouldMonitorNetwork()) {
            // monitor the network type to stop downloads automatically when network
            // type changes from wifi to something else
            wifiConnected = isWifiConnected();
            // The state is captured before the receiver is registered, so the first broadcast is
            // compared with the real starting state rather than the field's default of false.
            registerNetworkReceiver(downloader);
        }

        onStarted();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when shouldMonitorNetwork returned false, since then no receiver was ever
        // registered.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void registerNetworkReceiver(final EasyDownloader downloader) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = isWifiConnected();
                // Example: wifiConnected true and isConnected false cancels everything; false to
                // true, or true to true, only logs and updates the field.
                if (wifiConnected && !isConnected) {
                    // we were connected via wifi previously, cancel any running tasks now
                    downloader.cancelAll();
                }
                Logger.verbose("network type changed, was_wifi_connected=%b, is_wifi_connected=%b", wifiConnected, isConnected);
                wifiConnected = isConnected;
            }
        };

        registerReceiver(networkReceiver, filter);
    }

    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager == null ? null
                : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Connecting counts as connected, so a Wi-Fi link still being set up does not trigger
        // cancellation; a missing ConnectivityManager or Wi-Fi info reports false.
        return wifiInfo != null && wifiInfo.isConnectedOrConnecting();
    }
    //------------- 定制项 ----------------

    /**
     * 任务数量
     */
    protected int maxConcurrentTasks() {
        // Passed as the third argument to EasyDownloader in onInit; override to change it.
        return 3;
    }

    /**
     * 是否需要启动任务
     */
    protected boolean shouldStartTasks() {
        return true;
    }

    /**
     * 是否监测网络类型
     */
    protected boolean shouldMonitorNetwork() {
        return true;
    }

    /**
     * 自定义下载策略
     */
    protected DownloadTask.FetcherFactory createDownloadPolicy() {
        return new DefaultFetcherFactory(10, null);
    }

    /**
     * 对外系统任务初始化完成之后的回调
     */
    protected void onStarted() {
    }
}
