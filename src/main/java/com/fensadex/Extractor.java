package com.fensadex;

import android.webkit.WebView;

/**
 * Single interface to manage video elements fetching from webpage source.
 */
public interface Extractor {

    /**
     * @return extractor name.
     */
    String getName();

    /**
     * Function indicates if current extractor supports given url
     *
     * @param url page url
     * @return <tt>true</tt> if supports
     */
    boolean accepts(String url);

    /**
     * @return <tt>true</tt> if it`s default handler or <tt>false</tt> if not.
     */
    boolean isDefault();

    String getHost();

    String getReferer(String url);

    /**
     * Entry point to fetch elements on page.
     *
     * @param webView   {@link WebView} an target webView that document could be accessed
     * @param referrer  page url
     * @param pageSource from already loaded webview content
     * @return the handled response or null if not handled
     */
    InterceptedResponse extract(WebView webView, String referrer, String pageSource);

}
