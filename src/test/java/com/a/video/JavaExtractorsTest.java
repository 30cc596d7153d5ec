/*
 * Runs two video-page extractors against a loopback server and reads their output from
 * Robolectric's captured log. Both return null here, so the log is the only visible effect.
 */
package com.a.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JavaExtractorsTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private static boolean logged(String message) {
        // Matches a whole log message exactly; a message that merely contains the text does not
        // count.
        return ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg));
    }

    @Test
    public void downloadInterceptorFetchesAndLogsThePage() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>video page</html>"));
        // The extractor must request the given path and log the page body unchanged.
        assertNull(new DownloadInterceptor().extract(null, server.url("/watch").toString(), null));
        assertEquals("/watch", server.takeRequest().getPath());
        assertTrue(logged("<html>video page</html>"));
    }

    @Test
    public void videoResolverReportsWhenTheVideoIdCannotBeRead() {
        String url = server.url("/watch?v=1").toString();
        // the id pattern is a hidden string (""), which has no group 1: the error is logged, nothing fetched
        assertNull(new VideoResolver().extract(null, url, null));
        assertTrue(logged(url));
        // A request count of zero shows the extractor gave up before any network call.
        assertEquals(0, server.getRequestCount());
    }
}
