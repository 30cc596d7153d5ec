/*
 * Implements Extractor for urls that start with a decoded prefix. It builds a referer by wrapping
 * the url in decoded text, reports a decoded host, marks itself as the default, and returns null
 * for its name and its extraction result.
 */
package com.fensadex.video;

import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

public class VideoExtractor implements Extractor {
    @Override
    public boolean accepts(String url) {

        // A null url throws here, because startsWith is called on it directly.
        return url.startsWith(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public String getName() {
        return null;
    }

    // Places the page url between a fixed encoded prefix and suffix.
    @Override
    public String getReferer(String url) {

        return StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "");
   }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public InterceptedResponse extract(WebView webView, String url, String html) {
        // Callers always get null from this extractor.
        return null;
    }

    @Override
    public boolean isDefault() {

        // Always reports true.
        return true;
    }
}
