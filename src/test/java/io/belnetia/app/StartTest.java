/*
 * Checks what HostedMainApplication sets up at start in the main process: the database helper, the
 * logger, the download client, the ad block list and the ads activity. It then checks how far
 * MainActivity and FCMService get. The first test installs ScreenHost.errors as RxJava's error
 * handler, so errors from background setup are collected instead of thrown, and it polls for work
 * that finishes asynchronously. The second test turns a push message's data into a reminder and
 * then sends that same message through the service.
 */
package io.belnetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.uc.android.library.easydownload.state.TaskManagerState;

import com.fensadex.LogHelper;
import com.google.android.gms.ads.AdActivity;
import com.google.firebase.messaging.RemoteMessage;

import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.util.AdBlockManager;
import io.belnetia.common.util.ReminderNotifier;
import io.belnetia.db.DatabaseHelper;
import io.belnetia.db.entity.Bookmark;
import io.belnetia.download.DownloadManager;
import io.belnetia.mvvm.view.BrowserFragment;
import io.belnetia.mvvm.view.ScreenHost;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The program as Android starts it: the Application's main-process setup, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedMainApplication.class, shadows = ShadowProcessUtils.class)
public class StartTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        // Resets the RxJava plugins so the error handler installed below does not carry into other
        // test classes.
        RxJavaPlugins.reset();
    }

    @Test
    public void setsUpTheMainProcessAndPushesTheBrowserUntilTheHiddenNamesStopIt() throws Exception {
        // Cleared first because the list is static and may still hold errors from an earlier test.
        ScreenHost.errors.clear();
        RxJavaPlugins.setErrorHandler(ScreenHost.errors::add);
        // Drains the main looper, so main-thread work the Application posted during onCreate has
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(DatabaseHelper.getInstance());
        assertTrue(LogHelper.getLogger() instanceof AnalyticsLogger);
        // the download client reaches the download service, bound as the manifest declares it
        TaskManagerState state = DownloadManager.getDownloader().getStats();
        assertEquals(0, state.totalTaskCount);
        // The block list loads asynchronously. The loop polls every 50 ms up to 100 times, about 5
        // s, and stops as soon as the host is blocked; the assertion after it fails if it never
        // is.
        for (int i = 0; i < 100 && !AdBlockManager.getInstance().shouldBlock("http://adnxs.com/x"); i++) {
            Thread.sleep(50);
        }
        assertTrue(AdBlockManager.getInstance().shouldBlock("http://adnxs.com/x"));
        // the ads SDK shows an interstitial and an ad's landing page in its activity, which the manifest declares
        Intent adPage = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
        // resolveActivity returns null when no manifest entry matches this explicit intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(adPage, 0));

        // the launcher activity pushes the browser, then stops at the carrier check: its system-service name is
        // hidden (""), which gives no TelephonyManager
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class);
        // create must throw a NullPointerException; the activity object still exists, and
        // launcher.get below returns it.
        assertThrows(NullPointerException.class, launcher::create);
        // the browser's URL bar then stops at the database, whose name is hidden ("" is refused by Room)
        IllegalArgumentException noDatabase = assertThrows(IllegalArgumentException.class, launcher::start);
        assertTrue(noDatabase.getMessage().contains("empty name"));
        // The browser fragment was pushed before start failed, so it is already on top.
        assertTrue(launcher.get().getFragmentHelper().getTopFragment() instanceof BrowserFragment);

        // 3 s after the setup: the topic subscription, then the pending reminders, which stop at the database
        assertTrue(ScreenHost.errors.toString(), ScreenHost.awaitError("notifyPending"));
    }

    @Test
    public void pushMessageBecomesAReminderUntilTheHiddenDatabaseName() {
        Bundle data = new Bundle();
        // Only the id key is set. The checks below show parseMessage turning the string "7" into
        // id 7 and giving a scheduled time.
        data.putString(ReminderNotifier.keyId, "7");
        RemoteMessage message = new RemoteMessage(data);
        Bookmark reminder = ReminderNotifier.parseMessage(message);
        assertEquals(7, reminder.id);
        // currentTimeMillis is read after parsing, so this holds only if the scheduled time is at
        // or after the moment of parsing.
        assertTrue(reminder.scheduledTime >= System.currentTimeMillis());

        // create runs the service's onCreate; onMessageReceived is then called directly rather
        // than through Firebase.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        assertThrows(IllegalArgumentException.class, () -> service.onMessageReceived(message));
    }
}
