package com.fensadex.video;

import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

public class VideoExtractor implements Extractor {
    @Override
    public boolean accepts(String url) {

        return url.startsWith(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public String getName() {
        return null;
    }

    // Places the id between a fixed encoded prefix and suffix.
    @Override
    public String getReferer(String id) {

        return StringDecoder.decode(new byte[]{}, "") + id + StringDecoder.decode(new byte[]{}, "");
   }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public InterceptedResponse extract(WebView wv, String dist, String referer) {
        return null;
    }

    @Override
    public boolean isDefault() {

        return true;
    }
}
