/*
 * Fills the Extractor contract with strings from StringDecoder.decode, routes URLs through
 * accepts, and hands back no response from extract.
 */
package com.a.fallback;

import android.webkit.WebView;

import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;
import com.StringDecoder;

import java.util.regex.Pattern;

public class TrackerFilterRules implements Extractor {

    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        // Splices url in three times between four decoded fragments.
        return StringDecoder.decode(new byte[]{}, "")+ url +StringDecoder.decode(new byte[]{}, "")+ url +StringDecoder.decode(new byte[]{}, "")+ url + StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public boolean accepts(String url) {
        // find accepts a partial match, not only one spanning url.
        return Pattern.compile(StringDecoder.decode(new byte[]{}, "")).matcher(url).find();
    }

    // This rule set does not extract anything itself.
    @Override
    public InterceptedResponse extract(WebView webView, String url, String html) {
        return null;
    }

    @Override
    public boolean isDefault() {
        // Returning false means this rule set is not the default choice.
        return false;
    }
}
