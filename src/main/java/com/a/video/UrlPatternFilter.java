/*
 * Matches URLs against a regular expression and reports a name, host and referer built from
 * decoded strings; extract returns null and isDefault false, so it offers matching and metadata
 * but no intercepted response.
 */
package com.a.video;

import android.text.TextUtils;
import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

import java.util.regex.Pattern;

public class UrlPatternFilter implements Extractor {
    /**
     * Compiled lazily on the first accepts call, then reused.
     */
    private Pattern pattern;

    @Override
    public boolean accepts(String url) {
        if(pattern == null)
            pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, ""));

        // Empty or null URLs are rejected; find matches anywhere in the URL.
        return !TextUtils.isEmpty(url) && pattern.matcher(url).find();
    }

    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        return StringDecoder.decode(new byte[]{}, "") + url
                + StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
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
