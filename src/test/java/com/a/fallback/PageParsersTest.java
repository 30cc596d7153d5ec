/*
 * Tests two page parsers while capturing their logging. setUp installs a Logger that keeps each
 * error logged with a message and the last value of each event, and each test reads those lists
 * after extract returns. tearDown restores the default logger and stops the loopback server.
 */
package com.a.fallback;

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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageParsersTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    @Before
    public void setUp() {
        // Only the two-argument logError records anything, so errors.get(0) is the first error a
        // parser logged together with a message.
        LogHelper.setLogger(new Logger() {
            @Override
            public void logError(Throwable e, String s) {
                errors.add(e);
            }

            @Override
            public void logError(Throwable e) {
            }

            @Override
            public void log(String tag, String... values) {
                // Only the last value is kept, so an event such as log("found", "host",
                // "example.com") is stored as "example.com".
                events.add(values[values.length - 1]);
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        LogHelper.setLogger(null);
        server.shutdown();
    }

    // The CSS selectors are hidden strings (""), which jsoup refuses, so no result is built.
    @Test
    public void listingParserParsesTheGivenHtml() {
        assertNull(new ListingParser().extract(null, "https://example.com/file/1", "<html><body>x</body></html>"));
        assertTrue(errors.get(0) instanceof IllegalArgumentException);
        // The first event is the page's host, not the whole URL.
        assertEquals("example.com", events.get(0));
    }

    @Test
    public void tableParserFetchesThePageWhenNoHtmlIsGiven() throws Exception {
        server.enqueue(new MockResponse().setBody("<html><body>x</body></html>").setHeader("Content-Type", "text/html"));
        // Given empty HTML, the parser loads the page itself, as the recorded path shows, and then
        // logs the same selector error.
        assertNull(new TableParser().extract(null, server.url("/file/2").toString(), ""));
        assertEquals("/file/2", server.takeRequest().getPath());
        assertTrue(errors.get(0) instanceof IllegalArgumentException);
    }
}
