/*
 * Loads AdBlockManager's block list with RxJava's io scheduler replaced by trampoline, so the load
 * finishes inside loadBlockList. It then checks which URLs are blocked, the blocked counter, the
 * empty blocked response, and that a disabled manager stays disabled across a reload. The manager
 * is a singleton, so the test turns it back on at the end.
 */
package io.belnetia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdBlockManagerTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void blocksListedHostsWhileEnabledAndCountsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AdBlockManager manager = AdBlockManager.getInstance();
        manager.loadBlockList(app);
        assertTrue(manager.isEnabled());
        // A baseline, since the singleton's counter may already hold counts from earlier use.
        int count = manager.getBlockedCount();

        assertTrue(manager.shouldBlock("https://ads.g.doubleclick.net/pagead/ad.js"));
        // The listed name appears only in the path here, and this is not blocked, so matching goes
        // by host.
        assertFalse(manager.shouldBlock("https://example.com/doubleclick.net"));
        assertFalse(manager.shouldBlock("about:blank"));
        // Of the three calls above, only the blocked one is counted.
        assertEquals(count + 1, manager.getBlockedCount());
        // read() returning -1 at once means the blocked response has an empty body.
        assertEquals(-1, manager.getBlockedResponse().getData().read());

        manager.setEnabled(app, false);
        assertFalse(manager.shouldBlock("https://doubleclick.net/"));
        manager.loadBlockList(app);
        // Reloading the list does not switch the manager back on. The URL checked while disabled
        // was not counted either, so the count stays at count + 1.
        assertFalse(manager.isEnabled());
        assertEquals(count + 1, manager.getBlockedCount());
        // Restores the enabled state, since the singleton outlives this test.
        manager.setEnabled(app, true);
    }
}
