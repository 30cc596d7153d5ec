/*
 * Turns script execution on in the view's own settings inside its only constructor, so every page
 * it ever loads can run scripts.
 */
package io.belnetia.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;

/**
 * The WebView of a tab: scrolls with its nested-scrolling parent and runs the pages' scripts (which the page
 * bridge also needs).
 */
public class CustomWebView extends NestedWebView {

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context) {
        super(context);
        // The settings object belongs to this view, so the change applies to it alone and before
        // its first load.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
    }
}
