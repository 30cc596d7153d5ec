/*
 * Base class for extractors that work on a parsed HTML document. extract parses the page source it
 * is given, or downloads the referrer page with Jsoup when the source is null or empty, and passes
 * the Document to the subclass's resolve. extract is final, so every subclass shares this
 * fetching, logging and error handling.
 */
package com.fensadex;

import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.net.NetUtils;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class WebResourceExtractor implements Extractor {

    @Override
    public final InterceptedResponse extract(WebView webView, String referrer, String source) {
        try {
            // A download happens only when no source is supplied; network and parse errors both
            // end in the catch below.
            Document document = NetUtils.isEmpty(source) ? Jsoup.connect(referrer).get()
                    : Jsoup.parse(source);
            InterceptedResponse response = resolve(referrer, document);
            if (response != null) {
                LogHelper.getLogger().log(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(referrer));
            } else {
                LogHelper.getLogger().log(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(referrer));
            }
            return response;
        } catch (Exception e) {
            // Any exception, including one thrown by resolve, is logged with the referrer's host,
            // reported through logError, and ends in a null return, just as for a page that was
            // not handled.
            LogHelper.getLogger().log(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(referrer));
            LogHelper.getLogger().logError(e, referrer);
        }
        return null;
    }

    /**
     * Implementations return null when the document is not theirs to handle.
     */
    protected abstract InterceptedResponse resolve(String referrer, Document document) throws IOException;

    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        // Null by default; subclasses override this to supply a referer.
        return null;
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
