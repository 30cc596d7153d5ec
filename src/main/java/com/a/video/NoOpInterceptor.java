/*
 * Matches URLs containing one decoded fragment, gives a referer and a fixed host, extracts
 * nothing, and reports itself as the default Extractor.
 */
package com.a.video;

import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.Extractor;

public class NoOpInterceptor implements Extractor {

    @Override
    public boolean accepts(String url) {
        // The URL must be non-null, since contains is called on it without a check.
        return url.contains(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getReferer(String url) {
        // The referer is the URL wrapped between two decoded fragments.
        return StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public InterceptedResponse extract(WebView view, String url, String html) {
        // No content is ever extracted; callers always get null here.
        return null;
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
