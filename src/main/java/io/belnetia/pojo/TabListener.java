/*
 * Receives everything one web tab reports: the page and browser-chrome callbacks of its WebView,
 * plus the start, result, error or skip of each video extraction for a URL. Each extraction
 * callback carries the URL and a flag telling whether it came from the request interceptor, so a
 * listener can tell the two sources apart. A few callbacks return a value, and the rest are
 * notifications.
 */
package io.belnetia.pojo;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;

/**
 * Hears one {@link WebTab}: its page and browser-chrome callbacks and its video detection.
 */
public interface TabListener {

  void onExtractStart(String url, Extractor extractor, boolean fromInterceptor);

  void onExtractSuccess(String url, InterceptedResponse[] downloads, boolean fromInterceptor);

  void onExtractError(String url, Throwable e, boolean fromInterceptor);

  void onExtractSkipped(String url, boolean fromInterceptor);

  void onLoadingChanged(boolean incomplete);

  void onDownloadPrompt(String url, String contentType, String contentDisposition);

  boolean shouldOverrideUrlLoading(WebView view, String url);

  WebResourceResponse shouldInterceptRequest(WebView view, String url);

  void onPageStarted(WebView view, String url, Bitmap favicon);

  void onPageFinished(WebView view, String url);

  void doUpdateVisitedHistory(WebView view, String url, boolean isReload);

  void onReceivedError(WebView view, WebResourceRequest request, int errorCode, CharSequence description);

  /**
   * Empty default, so a listener may ignore HTTP error statuses and implement only the other
   * callbacks.
   */
  default void onReceivedHttpError(WebView view, WebResourceRequest request, int statusCode, String reasonPhrase) {
  }

  boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg);

  void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

  void onHideCustomView();

  void onReceivedTitle(WebView view, String title);

  void onReceivedIcon(WebView view, Bitmap icon);

  void onProgressChanged(WebView view, int progress);

  boolean onConsoleMessage(ConsoleMessage consoleMessage);
}
