/*
 * Runs ProxyManager against a local MockWebServer. Requests from a plain OkHttpClient go through
 * the proxy only while the server's host is on the proxy list, and only then are they counted as
 * used traffic. A second test starts near the quota and checks three things: the proxy stops
 * itself, it refuses to restart, and it starts again after the quota is raised. FlagHolder events
 * from the default EventBus are recorded in flags as the on/off reports. setUp and tearDown start
 * and stop the server and the proxy and remove the host, so the singleton carries nothing between
 * tests.
 */
package io.belnetia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.belnetia.event.FlagHolder;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyManagerTest {
    private final MockWebServer server = new MockWebServer();
    private final ProxyManager proxy = ProxyManager.getInstance();
    /**
     * A thread-safe list, because flags can be added from a thread other than the test's while the
     * test polls it.
     */
    private final List<Boolean> flags = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Subscribe
    public void onFlag(FlagHolder flag) {
        flags.add(flag.enabled);
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        proxy.stop();
        proxy.removeProxyHost(server.getHostName());
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    // a request as the app makes one: its clients take the proxy selector that init installs
    private String get(String path) throws Exception {
        // One response is queued per call, so each get consumes exactly one.
        server.enqueue(new MockResponse().setBody("hello"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url(path)).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void acceleratedHostsGoThroughTheMeteredProxy() throws Exception {
        proxy.init(app);
        proxy.setStopWhenOverLimit(true);
        proxy.addProxyHost(server.getHostName());
        assertTrue(proxy.start());
        assertTrue(proxy.isServerRunning());

        assertEquals("hello", get("/page"));
        // Connection: close is not what a plain OkHttpClient sends by default, so the request
        // passed through the proxy.
        assertEquals("close", server.takeRequest().getHeader("Connection"));
        long used = proxy.getUsedTraffic();
        // More than the 5 body bytes is counted, so the headers are included in the traffic.
        assertTrue(used > "hello".length());

        proxy.removeProxyHost(server.getHostName());
        assertEquals("hello", get("/other"));
        // Once the host is removed, the request goes direct and the used traffic stays the same.
        assertEquals(used, proxy.getUsedTraffic());

        proxy.stop();
        assertFalse(proxy.isServerRunning());
        // One true when the proxy started and one false when it stopped.
        assertEquals(Arrays.asList(true, false), flags);
        proxy.init(app);
        // init again reads the used traffic back from storage, so the total survives the stop.
        assertEquals(used, proxy.getUsedTraffic());
    }

    @Test
    public void stopsItselfOverTheQuotaUntilMoreIsGiven() throws Exception {
        // Only 10 bytes of quota remain, and a response with headers and a body exceeds that.
        PreferenceStore.putLong(app, ProxyManager.KEY_USED_BYTES, ProxyManager.PERIOD_QUOTA - 10);
        proxy.init(app);
        proxy.setStopWhenOverLimit(true);
        proxy.addProxyHost(server.getHostName());
        assertTrue(proxy.start());
        // An IOException is tolerated, since the proxy may cut the connection when it reaches the
        // limit.
        try {
            get("/big");
        } catch (IOException e) {
            // cut off at the limit
        }
        // The stop happens asynchronously. This polls every 50 ms up to 100 times, about 5 s,
        // until both flags have arrived.
        for (int i = 0; i < 100 && flags.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertFalse(proxy.isServerRunning());
        assertTrue(proxy.isOverQuota());
        assertEquals(Arrays.asList(true, false), flags);
        assertFalse(proxy.start());

        proxy.setQuotaByPeriod(2);
        // By this check, an argument of 2 gives three times PERIOD_QUOTA, which puts the used
        // bytes back under the quota.
        assertEquals(3 * ProxyManager.PERIOD_QUOTA, proxy.getTrafficQuota());
        assertFalse(proxy.isOverQuota());
        assertTrue(proxy.start());
    }
}
