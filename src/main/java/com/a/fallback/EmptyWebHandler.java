/*
 * Implements the Extractor contract with decoded constants for the name, host and referer, and a
 * decoded regular expression for URL matching. Its extract step yields no response, and it does
 * not report itself as the default extractor.
 */
package com.a.fallback;

import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

import java.util.regex.Pattern;

public class EmptyWebHandler implements Extractor {

    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        // The referer places the given URL three times between four decoded fragments.
        return StringDecoder.decode(new byte[]{}, "")+url+StringDecoder.decode(new byte[]{}, "")+url+StringDecoder.decode(new byte[]{}, "")+url+StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public boolean accepts(String url) {
        return Pattern.compile(StringDecoder.decode(new byte[]{}, "")).matcher(url).find();
    }
  
    @Override
    public InterceptedResponse extract(WebView webView, String url, String data) {
        // Always null, whatever the inputs, so a URL accepted here produces no result.
        return null;
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
