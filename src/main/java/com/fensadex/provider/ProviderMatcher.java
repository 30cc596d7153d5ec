/*
 * Tests a URL and exposes a prefix; ProviderRegistry queries it.
 */
package com.fensadex.provider;

public interface ProviderMatcher {
    boolean matches(String url);
    String getPrefix();
}
