package io.belnetia.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import io.belnetia.app.MainProcessService;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the two services the manifest declares: creates each once and hands its binder to
 * bindService, then starts the download client as the Application does. The 15-minute timer runs on
 * {@link #clock}.
 */
public final class DownloadHost {

    public static TestScheduler clock;

    public static FusionDownloadService service;

    public static synchronized void start() {
        if (service != null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        bind(app, MainProcessService.class);
        clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        service = bind(app, FusionDownloadService.class);
        shadowOf(Looper.getMainLooper()).idle();
        RxJavaPlugins.setComputationSchedulerHandler(null);
        // the client connects last, so that the service's events reach it (one process here, one listener)
        DownloadManager.init(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Service> T bind(Application app, Class<T> type) {
        Intent intent = new Intent(app, type);
        T created = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                created.onBind(intent));
        return created;
    }
}
