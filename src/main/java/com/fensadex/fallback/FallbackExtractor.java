package com.fensadex.fallback;

/**
 * The fallback rule set that ExtractorRegistry registers: the existing {@link StubExtractor}.
 */
public class FallbackExtractor extends StubExtractor {
}
