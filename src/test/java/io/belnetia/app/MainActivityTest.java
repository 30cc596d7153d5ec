/*
 * Runs MainActivity through its lifecycle with Robolectric and checks how launch intents and new
 * intents route it to the browser or download screens, and what a stored acceleration choice does
 * at startup. start() builds the activity, swallows the NullPointerException that create throws,
 * then carries the lifecycle on by hand. The tests then read the fragment stack and
 * BookmarkManager's tabs. setUp and tearDown reset shared static state: ScreenHost, RxJava's
 * computation scheduler, the ProxyManager singleton and AppDatabase's static instance. This keeps
 * one test's state out of the next.
 */
package io.belnetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.StringDecoder;

import io.belnetia.common.util.PreferenceStore;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.db.AppDatabase;
import io.belnetia.mvvm.view.BrowserFragment;
import io.belnetia.mvvm.view.DownloadFragment;
import io.belnetia.mvvm.view.ScreenHost;
import io.belnetia.mvvm.viewmodel.StorageViewModel;
import io.belnetia.pojo.BookmarkManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher activity carried on past the two hidden names that stop its start: the carrier-service name, and
 * the database name (an in-memory database is handed in, as in the screens' tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedMainApplication.class, shadows = ShadowProcessUtils.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed as the computation scheduler in setUp, so timed Rx work fires only when a test
     * calls advanceTimeBy, never on its own.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Kept as a field so a test can send new intents to, or drive later lifecycle steps on, the
     * activity that start built.
     */
    private ActivityController<MainActivity> launcher;

    @Before
    public void setUp() throws Exception {
        ScreenHost.reset();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the ProxyManager singleton, which a test may have started, so its server does not
        // carry into the next test.
        ProxyManager.getInstance().stop();
        System.clearProperty("robolectric.bindRealServices");
        RxJavaPlugins.reset();
        // Clears AppDatabase's private static instance by reflection, so the next test builds its
        // database again instead of reusing this one's.
        Field database = AppDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
    }

    private MainActivity start(Intent intent) {
        launcher = Robolectric.buildActivity(MainActivity.class, intent);
        try {
            // Only a NullPointerException is swallowed, so any other failure in create still fails
            // the test; the half-created activity is then taken on.
            launcher.create();
        } catch (NullPointerException carrierCheck) {
            // no TelephonyManager under the hidden system-service name
        }
        // After create, this follows the same order as Robolectric's setup: start, postCreate,
        // resume, visible.
        MainActivity activity = launcher.start().postCreate(null).resume().visible().get();
        ScreenHost.idle(400);
        return activity;
    }

    @Test
    public void notificationIntentsShowDownloadsOrOpenTheirUrl() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        Bundle reminder = new Bundle();
        // the URL's key is hidden, as the extra's: both are what this call gives
        reminder.putString(StringDecoder.decode(new byte[]{}, ""), "https://example.com/page");
        // newIntent delivers to the running activity rather than building a new one, so this
        // checks the warm path, with the bundle under EXTRA_ACTION.
        launcher.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_ACTION, reminder));
        ScreenHost.idle(800);
        assertTrue(activity.getFragmentHelper().getTopFragment() instanceof BrowserFragment);
        assertEquals("https://example.com/page", BookmarkManager.getInstance().getCurrentTab().getUrl());

        // a cold start from the download notification
        activity = start(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_ACTION, MainActivity.ACTION_SHOW_DOWNLOADS));
        assertTrue(activity.getFragmentHelper().getTopFragment() instanceof DownloadFragment);
    }

    @Test
    public void aUrlInTheLaunchExtrasOpensOnceNotAtEveryReturn() {
        // the URL under its (hidden) key straight in the extras, not in a bundle
        start(new Intent(app, MainActivity.class).putExtra(StringDecoder.decode(new byte[]{}, ""), "https://example.com/page"));
        assertEquals("https://example.com/page", BookmarkManager.getInstance().getCurrentTab().getUrl());
        BookmarkManager.getInstance().getCurrentTab().loadUrl("https://example.com/next");
        // A full trip to the background and back. The checks below require that no second tab is
        // opened and that the launch URL does not overwrite the one loaded in between.
        launcher.pause().stop().restart().start().resume();
        ScreenHost.idle(400);
        assertEquals(1, BookmarkManager.getInstance().getTabs().size());
        assertEquals("https://example.com/next", BookmarkManager.getInstance().getCurrentTab().getUrl());
    }

    @Test
    public void withAccelerationOnThePromptsAndTheBrowserStopAtTheSharedHiddenKey() {
        // over 2 MB through the proxy, and acceleration switched on in an earlier session
        PreferenceStore.putLong(app, "proxy_used_bytes", 3L << 20);
        ProxyManager.getInstance().init(app);
        new StorageViewModel(app).setAccelerationEnabled(true);
        // The server is stopped after the choice is saved, so only the stored choice is left for
        // create to act on.
        ProxyManager.getInstance().stop();

        launcher = Robolectric.buildActivity(MainActivity.class).create();
        // create itself must have started the proxy server again from the saved choice.
        assertTrue(ProxyManager.getInstance().isServerRunning());
        // the rate and share keys are hidden (""), the key the acceleration choice is saved under: both prompts
        // read as done, and neither is shown
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        ScreenHost.idle(100);
        assertNull(ShadowDialog.getLatestDialog());
        // and the browser reads its search engine as a String under that key
        assertThrows(ClassCastException.class, launcher::start);
    }
}
