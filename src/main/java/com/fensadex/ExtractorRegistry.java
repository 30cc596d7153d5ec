/*
 * Keeps one process-wide, ordered list of Extractor implementations, filled once when the class
 * loads, and returns the first one whose accepts method takes a given url. Lookup stops at the
 * first match, so registration order decides which extractor handles a url that several would
 * accept.
 */
package com.fensadex;

import com.a.fallback.AdFilterRules;
import com.a.fallback.DefaultResolver;
import com.a.fallback.EmptyWebHandler;
import com.fensadex.fallback.FallbackExtractor;
import com.a.fallback.ListingParser;
import com.a.fallback.LowerCaseUrlFilter;
import com.a.fallback.TableParser;
import com.a.fallback.TrackerFilterRules;
import com.a.fallback.UrlFilter;
import com.a.fallback.WebRequestFilter;
import com.a.fallback.WebRequestHandler;
import com.a.video.DownloadInterceptor;
import com.a.video.NoOpInterceptor;
import com.a.video.UrlPatternFilter;
import com.fensadex.video.VideoExtractor;
import com.a.video.VideoResolver;

import java.util.ArrayList;

public class ExtractorRegistry {

    /**
     * Iteration order is insertion order, and findExtractor depends on that to give earlier
     * registrations priority.
     */
    private static ArrayList<Extractor> extractors = new ArrayList<>();

    static {
        // Entries registered earlier win in findExtractor, so reordering these lines can change
        // which extractor handles a url.
        register(new TrackerFilterRules());
        register(new AdFilterRules());
        register(new EmptyWebHandler());
        register(new DefaultResolver());
        register(new FallbackExtractor());
        register(new UrlFilter());
        register(new LowerCaseUrlFilter());
        register(new WebRequestHandler());
        register(new NoOpInterceptor());
        register(new DownloadInterceptor());
        register(new VideoExtractor());
        register(new UrlPatternFilter());
        register(new VideoResolver());
        register(new ListingParser());
        register(new TableParser());
        register(new WebRequestFilter());
    }

    public static void register(Extractor extractor) {
        // contains compares with equals, so passing the same instance twice adds it only once.
        if (!extractors.contains(extractor)) {
            extractors.add(extractor);
        }
    }


    public static Extractor findExtractor(String url) {
        for (Extractor extractor : extractors) {
            if (extractor.accepts(url)) {
                return extractor;
            }
        }
        // Reached when no registered extractor accepts the url, so callers must handle null.
        return null;
    }
}
