/*
 * Sets up, once per process, the services a download test needs. It binds MainProcessService and
 * FusionDownloadService so that bindService reaches their binders, and points the computation
 * scheduler at a TestScheduler while the download service is created. It then starts both download
 * clients. The storage permission is granted on every call, ahead of the early return, because it
 * belongs to the current application, while the static clock keeps later calls from binding the
 * services again.
 */
package io.belnetia.download;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
 * {@link #clock}. The user's part too: storage access, which the download service asks for, is granted.
 */
public final class DownloadHost {

    /**
     * Set on the first start and never cleared. Tests advance it to fire the download service's
     * timer, and a non-null value marks the services as already bound.
     */
    public static TestScheduler clock;

    public static synchronized void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (clock != null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        bind(app, MainProcessService.class);
        clock = new TestScheduler();
        // Only work scheduled while this handler is installed lands on the test clock, so the
        // handler is set just around creating the download service and removed right after.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        bind(app, FusionDownloadService.class);
        // Runs what the service posted to the main thread during creation while the test clock is
        // still installed, so that work also schedules on the clock.
        shadowOf(Looper.getMainLooper()).idle();
        RxJavaPlugins.setComputationSchedulerHandler(null);
        // the client connects last, so that the service's events reach it (one process here, one listener)
        DownloadManager.init(app);
        // Runs the connection callbacks the first client's bind queued on the main looper before
        // the second client is started.
        shadowOf(Looper.getMainLooper()).idle();
        io.belnetia.analytics.DownloadManager.init(app);
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        // Creates the real service through its lifecycle, so onBind returns the binder a device
        // would hand over. Robolectric then returns it for bindService calls with this intent.
        Service created = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                created.onBind(intent));
    }
}
