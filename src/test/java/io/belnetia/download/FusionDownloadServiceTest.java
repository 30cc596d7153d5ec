/*
 * Checks FusionDownloadService's fifteen-minute timer from both ends. The first test advances
 * DownloadHost's shared clock and expects the main process's result cache to be purged; it then
 * starts MainProcessService with the notification's tap intent and expects MainActivity to be
 * launched. The second test installs a clock of its own that never moves, then destroys the
 * service and expects the timer's subscription to be disposed.
 */
package io.belnetia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fensadex.InterceptedResponse;

import io.belnetia.app.MainProcessService;
import io.belnetia.common.util.ResultCache;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FusionDownloadServiceTest {

    @Test
    public void purgesTheMainProcessEveryFifteenMinutesAndTheTapShowsDownloads() throws Exception {
        DownloadHost.start();
        // Seeds one entry so the purge has something to remove. An empty array is enough, because
        // only the entry's presence is checked.
        ResultCache.put("http://127.0.0.1/page", new InterceptedResponse[0]);
        // Moving the test clock forward fires the timer at once instead of waiting fifteen real
        // minutes.
        DownloadHost.clock.advanceTimeBy(15, TimeUnit.MINUTES);
        // The purge may complete off the test thread, so the loop polls up to 100 times at 50 ms,
        // about five seconds, before the final assertion decides.
        for (int i = 0; i < 100 && ResultCache.get("http://127.0.0.1/page") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(ResultCache.get("http://127.0.0.1/page"));

        // the tap on the progress notification starts MainProcessService with the launcher's "show downloads" extra
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = new Intent(app, MainProcessService.class).putExtra("", "");
        // startCommand(0, 1) passes no flags and start id 1, as the system would for a first
        // start.
        Robolectric.buildService(MainProcessService.class, tap).create().startCommand(0, 1);
        // The service's reaction is read back as the next activity Robolectric recorded as
        // started; nothing is really launched.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("io.belnetia.app.MainActivity", started.getComponent().getClassName());
        assertTrue(started.hasExtra(""));
    }

    @Test
    public void theFifteenMinuteTimerStopsWithTheService() throws Exception {
        // the timer's clock stands still here, so no purge is sent to the main process, which isn't bound in this test
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        try {
            ServiceController<FusionDownloadService> service = Robolectric.buildService(FusionDownloadService.class).create();
            // The subscription is a private field, so it is read by reflection, and the test
            // breaks if the field is renamed.
            Field timer = FusionDownloadService.class.getDeclaredField("timerSubscription");
            timer.setAccessible(true);
            // The reference is taken before destroy, so the assertion checks the same Disposable
            // the service held while running.
            Disposable purge = (Disposable) timer.get(service.get());
            service.destroy();
            assertTrue(purge.isDisposed());
        } finally {
            // Clearing the handler in finally returns later tests to the normal computation
            // scheduler even when an assertion fails.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }
}
