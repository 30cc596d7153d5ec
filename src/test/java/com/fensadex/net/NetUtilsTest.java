/*
 * Tests NetUtils' retrying fetch against a loopback server whose first answer drops the
 * connection, and tests its duration and size formatting.
 */
package com.fensadex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;

public class NetUtilsTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void fetchWithRetryTriesAgainAfterAFailedExchange() throws IOException {
        // DISCONNECT_AFTER_REQUEST reads the request and closes the socket without answering. The
        // first try fails with an IOException, and the second gets "page".
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        server.enqueue(new MockResponse().setBody("page"));
        Response response = NetUtils.fetchWithRetry(server.url("/v").toString(), 2);
        assertEquals("page", response.body().string());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void fetchWithRetryThrowsWhenEveryTryFails() throws IOException {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        server.enqueue(new MockResponse().setBody("page"));
        try {
            // With a single try, the failure is thrown at once and the queued page is never
            // requested.
            NetUtils.fetchWithRetry(server.url("/v").toString(), 1);
            fail();
        } catch (IOException expected) {
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void formatsDurationAndSize() {
        // the separators and unit labels are hidden strings (""), so only the numbers show
        assertEquals("625", NetUtils.formatDuration(62 * 60 + 5));
        assertEquals("6215", NetUtils.formatDuration(62 * 60 + 15));
        // Sizes keep one decimal, cut rather than rounded. 1536 bytes is 1.5 KiB; 5542880 bytes is
        // about 5.29 MiB and shows as 5.2.
        assertEquals("1.5", NetUtils.formatSize(1536));
        assertEquals("5.2", NetUtils.formatSize(5 * 1024 * 1024 + 300000));
    }
}
