/*
 * Matches a URL when it starts with a decoded prefix and reports a decoded prefix through
 * getPrefix; it is registered after SecondaryProvider.
 */
package com.fensadex.provider.impl;

import com.StringDecoder;
import com.fensadex.provider.ProviderMatcher;

public class DefaultProvider implements ProviderMatcher {
    @Override
    public boolean matches(String url) {
        return url.startsWith(StringDecoder.decode(new byte[]{}, ""));
    }
    @Override
    public String getPrefix() {
        return StringDecoder.decode(new byte[]{}, "");
    }
}
