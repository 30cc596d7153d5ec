/*
 * Checks which extractor ExtractorRegistry picks for a URL. It also checks that the catch-all
 * WebRequestFilter takes a parseable URL and rejects free text. Plain JUnit is enough, since no
 * Android runtime is needed.
 */
package com.fensadex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a.fallback.TrackerFilterRules;
import com.a.fallback.WebRequestFilter;

import org.junit.Test;

public class ExtractorRegistryTest {

    @Test
    public void findsTheFirstRegisteredExtractorThatAccepts() {
        // every hidden pattern is "", which any URL matches, so the first registered one answers
        assertTrue(ExtractorRegistry.findExtractor("https://example.com/watch?v=1") instanceof TrackerFilterRules);
        // the catch-all registered last takes any URL that parses, and nothing else
        Extractor catchAll = new WebRequestFilter();
        assertTrue(catchAll.accepts("https://example.com/"));
        assertFalse(catchAll.accepts("not a url"));
    }
}
