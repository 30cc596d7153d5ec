package io.belnetia.download;

import android.content.Context;

import cn.uc.android.library.easydownload.b_2;
import cn.uc.android.library.easydownload.c_2;
import cn.uc.android.library.easyipc.d;
import cn.uc.android.library.easyipc.e;

import io.c.b.c;
import io.belnetia.prefs.StringLookup;

public class DownloadManager {

    private static DownloadManager instance;

    private e ipcClient;

    private b_2 downloader;

    private c_2 taskQueue;

    private StringLookup preferences;

    private DownloadManager(Context appContext) {
        this.ipcClient =
                new e(appContext.getApplicationContext(), FusionDownloadService.class,
                        true);
        this.downloader = this.ipcClient.a(b_2.class);
        this.downloader.a(true);
        this.downloader.b(true);
        this.taskQueue = this.ipcClient.a(c_2.class);
        this.preferences = this.ipcClient.a(StringLookup.class);
    }

    public static void init(Context appContext) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(appContext);
                }
            }
        }
    }

    public static b_2 getDownloader() {
        return instance.downloader;
    }

    public static <T> c subscribe(String key, d<T> callback) {
        return instance.ipcClient.a(key, callback);
    }
}
