/*
 * Implements an Extractor that reports itself as the default, accepts any URL okhttp can parse,
 * and assembles its name, host and referer from decoded strings; its extract step returns no
 * response.
 */
package com.a.fallback;

import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

import okhttp3.HttpUrl;

public class WebRequestFilter implements Extractor {
    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        // The referer places the given url three times between four decoded pieces.
        return StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public boolean accepts(String url) {
        // HttpUrl.parse returns null for text that is not a well-formed http or https URL, so only
        // those URLs are accepted.
        return HttpUrl.parse(url) != null;
    }

    @Override
    public InterceptedResponse extract(WebView view, String url, String html) {
        // Yields null whatever view, url or html is passed.
        return null;
    }
}
