/*
 * Tests JsonSuggestionProvider through an anonymous subclass whose buildUrl points at a loopback
 * server. It then passes a sample reply straight to parseResults.
 */
package io.belnetia.adapter.suggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonSuggestionProviderTest {

    // The provider's URL, query encoding, request header and response charset are hidden strings: the query
    // encoding ("") fails before any request, so a loopback server given as its URL hears nothing, and the
    // JSON reply can't be read in the charset "".
    @Test
    public void remoteSuggestionsStopAtTheHiddenEncoding() throws Exception {
        MockWebServer server = new MockWebServer();
        // The reply holds the query followed by an array of completions. It stays queued, because
        // no request is ever made.
        server.enqueue(new MockResponse().setBody("[\"ab\",[\"abc\",\"abd\"]]"));
        try {
            JsonSuggestionProvider provider = new JsonSuggestionProvider(RuntimeEnvironment.getApplication()) {
                @Override
                protected String buildUrl(String encodedQuery, String language) {
                    return server.url("/complete?q=" + encodedQuery).toString();
                }
            };

            // suggest completes with an empty list rather than an error.
            assertTrue(provider.suggest("ab").blockingGet().isEmpty());
            assertEquals(0, server.getRequestCount());
            // Parsing the same JSON directly yields null, not an empty list.
            assertNull(provider.parseResults(new ByteArrayInputStream(
                    "[\"ab\",[\"abc\",\"abd\"]]".getBytes(StandardCharsets.UTF_8))));
        } finally {
            server.shutdown();
        }
    }
}
