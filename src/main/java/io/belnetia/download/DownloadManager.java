/*
 * Process-wide singleton that connects over IPC to FusionDownloadService and keeps remote proxies
 * for the download engine, a task agent and a string lookup. init must run before getDownloader or
 * subscribe, because both read the static instance directly. Callbacks the service publishes under
 * a key reach callers through subscribe, and the returned Disposable ends that subscription.
 */
package io.belnetia.download;

import android.content.Context;

import cn.uc.android.library.easydownload.DownloadAgent;
import cn.uc.android.library.easyipc.Callback;
import cn.uc.android.library.easyipc.RemoteConnector;

import io.reactivex.disposables.Disposable;
import io.belnetia.prefs.StringLookup;

public class DownloadManager {

    private static DownloadManager instance;

    private RemoteConnector ipcClient;

    private cn.uc.android.library.easydownload.DownloadManager downloader;

    private DownloadAgent taskQueue;

    private StringLookup preferences;

    private DownloadManager(Context appContext) {
        this.ipcClient =
                new RemoteConnector(appContext.getApplicationContext(), FusionDownloadService.class,
                        true);
        this.downloader = this.ipcClient.createProxy(cn.uc.android.library.easydownload.DownloadManager.class);
        this.downloader.setProfileWriteSpeed(true);
        this.downloader.setStatusReporting(true);
        this.taskQueue = this.ipcClient.createProxy(DownloadAgent.class);
        this.preferences = this.ipcClient.createProxy(StringLookup.class);
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two racing
     * threads from both constructing it. Calls after the first ignore their context.
     */
    public static void init(Context appContext) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(appContext);
                }
            }
        }
    }

    /**
     * Throws NullPointerException if init has not run yet.
     */
    public static cn.uc.android.library.easydownload.DownloadManager getDownloader() {
        return instance.downloader;
    }

    public static <T> Disposable subscribe(String key, Callback<T> callback) {
        return instance.ipcClient.subscribeCallback(key, callback);
    }
}
