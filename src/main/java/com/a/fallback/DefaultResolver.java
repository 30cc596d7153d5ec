/*
 * Implements Extractor as a resolver that claims any non-empty URL containing a decoded marker,
 * yet never extracts: extract returns null and isDefault returns false. Name and host are decoded
 * constants.
 */
package com.a.fallback;

import android.text.TextUtils;
import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

public class DefaultResolver implements Extractor {

    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        // The referer is four decoded pieces with the requested URL spliced in three times,
        // between them.
        return StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public boolean accepts(String url) {
        // TextUtils.isEmpty rejects both null and empty URLs before contains runs.
        return !TextUtils.isEmpty(url) && url.contains(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public InterceptedResponse extract(WebView webView, String url, String html) {
        return null;
    }
}
