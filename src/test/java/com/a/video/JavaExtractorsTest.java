package com.a.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensadex.LogHelper;
import com.fensadex.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
    private final List<Throwable> errors = new ArrayList<>();

    @After
    public void tearDown() throws IOException {
        LogHelper.setLogger(null);
        server.shutdown();
    }

    @Test
    public void downloadInterceptorFetchesAndLogsThePage() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>video page</html>"));
        assertNull(new DownloadInterceptor().extract(null, server.url("/watch").toString(), null));
        assertEquals("/watch", server.takeRequest().getPath());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "<html>video page</html>".equals(log.msg)));
    }

    @Test
    public void videoResolverReportsWhenTheVideoIdCannotBeRead() {
        LogHelper.setLogger(new Logger() {
            @Override
            public void logError(Throwable e, String s) {
                errors.add(e);
            }

            @Override
            public void logError(Throwable e) {
            }

            @Override
            public void logError(String tag, String... values) {
            }
        });
        // the id pattern is a hidden string (""), which has no group 1: nothing is fetched
        assertNull(new VideoResolver().extract(null, server.url("/watch?v=1").toString(), null));
        assertTrue(errors.get(0) instanceof IndexOutOfBoundsException);
        assertEquals(0, server.getRequestCount());
    }
}
