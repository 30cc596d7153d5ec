/*
 * The map is access-ordered, so get moves an entry to the newest place, and a put that takes it
 * past 32 entries drops the least recently used one. Every method holds the class lock, because
 * even get reorders the map.
 */
package io.belnetia.common.util;

import com.fensadex.InterceptedResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extraction results of the pages visited last, by URL.
 */
public class ResultCache {
    private static final int MAX_ENTRIES = 32;

    private static final Map<String, InterceptedResponse[]> cache =
            new LinkedHashMap<String, InterceptedResponse[]>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, InterceptedResponse[]> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    public static synchronized InterceptedResponse[] get(String url) {
        return cache.get(url);
    }

    public static synchronized void put(String url, InterceptedResponse[] results) {
        cache.put(url, results);
    }

    public static synchronized void clear() {
        cache.clear();
    }
}
