/*
 * Implements an Extractor that accepts a URL containing one decoded marker, matched
 * case-sensitively, unlike the lower-casing filter; extract always returns null.
 */
package com.a.fallback;

import static com.StringDecoder.decode;

import android.text.TextUtils;
import android.webkit.WebView;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

public class UrlFilter implements Extractor {
    @Override
    public String getName() {
        return decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        // The URL appears three times, placed between four decoded fragments.
        return decode(new byte[]{}, "") + url + decode(new byte[]{}, "") + url + decode(new byte[]{}, "") + url + decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return decode(new byte[]{}, "");
    }

    @Override
    public boolean accepts(String url) {
        // Short-circuit order means contains is never called on a null URL.
        return !TextUtils.isEmpty(url) && url.contains(decode(new byte[]{}, ""));
    }

    @Override
    public InterceptedResponse extract(WebView webView, String url, String html) {
        return null;
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
