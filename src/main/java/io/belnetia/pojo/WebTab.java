/*
 * Hosts one browser tab: a WebView inside a pull-to-refresh layout, whose page and chrome
 * callbacks are relayed to a TabListener, and a WebViewBridge that extracts downloadable responses
 * for a url. Bridge results come back through the BridgeListener methods. They are cached in
 * ResultCache by url, but are only kept in downloads and forwarded when that url still matches the
 * tab's current url. Page-start, finish, history, title, icon and most bridge events raised while
 * no listener is attached are queued in pendingActions and replayed in order by setTabListener.
 * The WebView is registered with ProxyManager after construction and is released only through
 * destroy.
 */
package io.belnetia.pojo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.ExtractorRegistry;
import com.fensadex.InterceptedResponse;
import com.fensadex.LogHelper;

import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.ui.CustomWebView;
import io.belnetia.common.util.PreferenceStore;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.common.util.ResultCache;
import io.belnetia.common.util.UserAgentUtils;
import io.belnetia.common.util.WebViewBridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebTab implements WebViewBridge.BridgeListener, BrowserTab {

  public static final String TAG = StringDecoder.decode(new byte[]{}, "");
  /**
   * Responses from the last accepted extraction for the current url; cleared by reset and destroy.
   */
  private InterceptedResponse[] downloads;
  private String noticeKey;
  private WebView webView;
  private TabListener listener;
  private String url;
  private SwipeRefreshLayout refreshLayout;
  /**
   * Last value from onProgressChanged, replayed to a newly attached listener because progress
   * events are never queued.
   */
  private int progress;
  private String tabId;
  /**
   * Tab that opened this one, if the caller set it; cleared in destroy.
   */
  private WebTab parent;
  private Bitmap favicon;
  private String title;
  /**
   * Callbacks deferred while listener is null; drained in setTabListener and dropped when the
   * listener is cleared or the tab is destroyed.
   */
  private List<Runnable> pendingActions = new ArrayList<>();
  private WebViewBridge bridge;

  public WebTab(Context context, String url) {
    // The url is passed through UserAgentUtils.injectToken before being stored, as in changeUrl.
    // The WebView callbacks later overwrite it with whatever url the page reports.
    this.url = UserAgentUtils.injectToken(context, url);
    // Joins creation time in milliseconds with the identity hash, e.g. 1000 and 42 give "100042";
    // two tabs made in the same millisecond differ only if their hash codes do.
    this.tabId = String.valueOf(System.currentTimeMillis()) + String.valueOf(this.hashCode());
    webView = new CustomWebView(context);
    refreshLayout = new SwipeRefreshLayout(context);
    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    refreshLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    // getView returns this layout, not the WebView, so callers must attach the layout.
    refreshLayout.addView(webView);
    bridge = new WebViewBridge(webView, this);
    webView.setWebViewClient(new WebViewHandler());
    webView.setWebChromeClient(new WebChromeHandler());
    // Pull-to-refresh reloads the page; onPageFinished turns the spinner off again.
    refreshLayout.setOnRefreshListener(this::reloadPage);
    // Registration with ProxyManager is posted to the WebView's queue rather than done inline;
    // destroy removes it.
    webView.post(this::registerWebView);
  }

  private void reloadPage() {
    this.webView.reload();
  }

  private void registerWebView() {
    ProxyManager.getInstance().addWebView(webView);
  }

  /**
   * Sets the current url first, so the url checks in the bridge callbacks accept results for it. A
   * cached array goes straight to onPagesReady, with fromCache taken from WebViewBridge.isValid on
   * the url's extractor. Otherwise the bridge processes the url and answers through the
   * BridgeListener methods.
   */
  public void detectVideos(String url) {
    this.url = url;
    InterceptedResponse[] results = ResultCache.get(url);
    if (results != null) {
      onPagesReady(url, results, WebViewBridge.isValid(
          ExtractorRegistry.findExtractor(url)));
    } else {
      bridge.handleUrl(url);
    }
  }

  public InterceptedResponse[] getDownloads() {
    return this.downloads;
  }

  public int getLoadState() {
    return bridge.getState();
  }

  /**
   * Compares the bridge state against fixed values; getLoadState exposes the raw state.
   */
  public boolean needsReload() {
    return bridge.getState() == 3;
  }

  public boolean needsRetry() {
    return bridge.getState() == 4;
  }

  public String getNoticeKey() {
    return noticeKey;
  }

  public void setNoticeKey(String noticeKey) {
    this.noticeKey = noticeKey;
  }

  /**
   * Drops stored results and resets the bridge. ResultCache is untouched, so a later detectVideos
   * on the same url still hits the cache.
   */
  public void reset() {
    downloads = null;
    bridge.reset();
  }

  public String getTabId() {
    return tabId;
  }

  /**
   * Clearing the listener discards queued events rather than keeping them. Attaching one runs each
   * queued runnable in queue order, removing each after it runs. It then pushes the stored
   * progress.
   */
  public void setTabListener(TabListener listener) {
    this.listener = listener;
    if (this.listener == null) {
      pendingActions.clear();
    } else {
      Iterator<Runnable> iterator = pendingActions.iterator();
      while (iterator.hasNext()) {
        iterator.next().run();
        iterator.remove();
      }
      this.listener.onProgressChanged(webView, progress);
    }
  }

  public WebTab getParent() {
    return parent;
  }

  /**
   * A load in progress counts as back history because goBack then stops the load instead of
   * navigating.
   */
  public boolean hasBackHistory() {
    return isLoading() || webView.canGoBack();
  }

  /**
   * Stopping an in-progress load takes priority over navigating back; returns false only when
   * neither applies.
   */
  public boolean goBack() {
    if (isLoading()) {
      webView.stopLoading();
      return true;
    }
    if (webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  public String getTitle() {
    return title;
  }

  public void setParent(WebTab parent) {
    this.parent = parent;
  }

  /**
   * Falls back to the url as the title when none was received or it is empty.
   */
  public void applyUpdate() {
    if (TextUtils.isEmpty(title)) {
      title = url;
    }
  }

  public void onHidden() {
    webView.onPause();
    // pauseTimers acts on every WebView in the process, so onResumed must follow to restart them.
    webView.pauseTimers();
  }

  public void onResumed() {
    webView.onResume();
    webView.resumeTimers();
  }

  /**
   * Order matters. The WebView is unregistered and detached, and queued events and results are
   * dropped. Then the bridge is unbound and both clients are removed, so no callback reaches the
   * listener. A final load is issued before the WebView is destroyed. The tab cannot be reused
   * afterward.
   */
  public void destroy() {
    ProxyManager.getInstance().removeWebView(webView);
    ViewParent parent = webView.getParent();
    if (parent != null) {
      ((ViewGroup) parent).removeView(webView);
    }
    pendingActions.clear();
    reset();
    bridge.unbind();
    setParent(null);
    webView.setWebChromeClient(null);
    webView.setWebViewClient(null);
    webView.loadUrl(StringDecoder.decode(new byte[]{}, ""));
    webView.destroy();
  }

  public void loadCurrentUrl() {
    webView.loadUrl(url);
  }

  public WebView getWebView() {
    return webView;
  }

  public View getView() {
    return refreshLayout;
  }

  /**
   * Progress runs 0 to 100; anything below 100 counts as loading for hasBackHistory, goBack and
   * reloadOrStop.
   */
  public boolean isLoading() {
    return webView.getProgress() < 100;
  }

  public Bitmap getFavicon() {
    return favicon;
  }

  public String getCurrentTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Works as a toggle: stops a running load, otherwise reloads and takes focus.
   */
  public void reloadOrStop() {
    if (webView.getProgress() < 100) {
      webView.stopLoading();
    } else {
      webView.reload();
      webView.requestFocus();
    }
  }

  /**
   * Rewrites the url through injectToken and loads it at once; loadUrl does the same.
   */
  public void changeUrl(String url) {
    this.url = UserAgentUtils.injectToken(webView.getContext(), url);
    loadCurrentUrl();
  }

  public void loadUrl(String url) {
    changeUrl(url);
  }

  public void evaluateScript(String script) {
    bridge.runScript(script);
  }

  /**
   * Bridge signal that extraction has begun. A url other than the current one is ignored without
   * logging. Otherwise an analytics event chosen by fromCache is logged, and onExtractStart runs
   * now or is queued.
   */
  @Override
  public void onPageReady(String url, Extractor extractor, boolean fromCache) {
    if (!url.equals(getUrl())) {
      return;
    }
    if (fromCache) {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    } else {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    }
    Runnable runnable = () -> dispatchExtractStart(url, extractor, fromCache);
    if (listener != null) {
      runnable.run();
    } else {
      pendingActions.add(runnable);
    }
  }

  private void dispatchExtractStart(String url, Extractor extractor, boolean fromCache) {
    if (this.listener != null) {
      this.listener.onExtractStart(url, extractor, fromCache);
    }
  }

  /**
   * Caches the responses and adds their count to a running total in PreferenceStore before the url
   * check. A stale url still updates both: a stored 5 plus 3 responses stores 8. A hit from
   * detectVideos also passes through here, so it is re-cached and counted again. Only a matching
   * url sets downloads and reaches onExtractSuccess.
   */
  @Override
  public void onPagesReady(String url, InterceptedResponse[] responses, boolean fromCache) {
    ResultCache.put(url, responses);
    PreferenceStore.putInt(webView.getContext(), StringDecoder.decode(new byte[]{}, ""),
        PreferenceStore.getIntOrDefault(webView.getContext(),
            StringDecoder.decode(new byte[]{}, ""), 0)
            + responses.length);
    if (!url.equals(getUrl())) {
      if (fromCache) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
      } else {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
      }
      return;
    }
    if (fromCache) {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    } else {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    }
    downloads = responses;
    Runnable runnable = () -> dispatchExtractSuccess(fromCache, url, responses);
    if (listener != null) {
      runnable.run();
    } else {
      pendingActions.add(runnable);
    }
  }

  /**
   * The analytics event is logged only if a listener exists at dispatch time, just before the
   * listener receives the responses.
   */
  private void dispatchExtractSuccess(boolean fromCache, String url, InterceptedResponse[] responses) {
    if (listener != null) {
      if (fromCache) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
      } else {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
      }
      listener.onExtractSuccess(url, responses, fromCache);
    }
  }

  /**
   * Every error is logged with its url first. A mismatched url then gets only an analytics event;
   * a matching one reaches onExtractError now or once a listener is attached.
   */
  @Override
  public void onError(String url, Throwable cause, boolean fromCache) {
    LogHelper.getLogger().logError(cause, url);
    if (!url.equals(getUrl())) {
      if (fromCache) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
      } else {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
      }
      return;
    }
    if (fromCache) {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    } else {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    }
    Runnable runnable = () -> dispatchError(url, cause, fromCache);
    if (listener != null) {
      runnable.run();
    } else {
      pendingActions.add(runnable);
    }
  }

  private void dispatchError(String url, Throwable cause, boolean fromCache) {
    if (listener != null) {
      listener.onExtractError(url, cause, fromCache);
    }
  }

  /**
   * Unlike the callbacks above, there is no url check, so a skip for any url reaches
   * onExtractSkipped.
   */
  @Override
  public void onBlockChecked(String url, boolean fromCache) {
    if (fromCache) {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    } else {
      AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
    }
    Runnable runnable = () -> dispatchExtractSkipped(url, fromCache);
    if (listener != null) {
      runnable.run();
    } else {
      pendingActions.add(runnable);
    }
  }

  private void dispatchExtractSkipped(String url, boolean fromCache) {
    if (listener != null) {
      listener.onExtractSkipped(url, fromCache);
    }
  }

  /**
   * Forwarded unchanged, with no url check or analytics; queued while no listener is attached.
   */
  @Override
  public void onDownloadRequired(String url, String message, String type) {
    Runnable runnable = () -> dispatchDownloadPrompt(url, message, type);
    if (listener != null) {
      runnable.run();
    } else {
      pendingActions.add(runnable);
    }
  }

  private void dispatchDownloadPrompt(String url, String message, String type) {
    if (listener != null) {
      listener.onDownloadPrompt(url, message, type);
    }
  }

  /**
   * Not queued: with no listener attached, this loading change is lost.
   */
  @Override
  public void onBlock2(boolean success) {
    if (listener != null) {
      listener.onLoadingChanged(success);
    }
  }

  /**
   * Passes the url straight to the bridge without updating the tab url or checking ResultCache,
   * unlike detectVideos. onPagesReady and onError therefore drop the result unless it matches
   * getUrl.
   */
  public void setQuota(String url) {
    bridge.handleUrl(url);
  }

  /**
   * Relays navigation callbacks to the listener and keeps the tab url in step with what the
   * WebView reports.
   */
  private class WebViewHandler extends WebViewClient {

    WebViewHandler() {
    }

    /**
     * This signature is only invoked on API 23 and up; the listener gets the code and description,
     * then default handling still runs.
     */
    @TargetApi(23)
    @Override
    public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error) {
      if (listener != null) {
        listener.onReceivedError(view, request, error.getErrorCode(), error.getDescription());
      }
      super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(
        WebView view,
        WebResourceRequest request,
        WebResourceResponse response) {
      // getStatusCode and getReasonPhrase exist from Lollipop on, so older versions skip the
      // listener and get only the default handling.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (listener != null) {
          listener.onReceivedHttpError(view, request, response.getStatusCode(),
              response.getReasonPhrase());
        }
      }
      super.onReceivedHttpError(view, request, response);
    }

    /**
     * With a listener, it alone decides whether the WebView loads the url; without one, the
     * default lets the load proceed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (listener != null) {
        return listener.shouldOverrideUrlLoading(view, url);
      }
      return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Reduces the request to its url, so both overloads share one decision in the listener.
     */
    @TargetApi(21)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * On Lollipop and up, requests funnel into the string overload, so the listener sees only the
     * url, not the method or headers.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        return shouldInterceptRequest(view, request.getUrl().toString());
      }
      return super.shouldInterceptRequest(view, request);
    }

    /**
     * A non-null response from the listener replaces the network load; null falls through to the
     * default.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      if (listener != null) {
        WebResourceResponse response = listener.shouldInterceptRequest(view, url);
        if (response != null) {
          return response;
        }
      }
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Updates the tab url before dispatch, so the bridge's url checks compare against the page now
     * loading.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
      super.onPageStarted(view, url, bitmap);
      WebTab.this.url = url;
      Runnable runnable = () -> dispatchPageStarted(view, url, bitmap);
      if (listener != null) {
        runnable.run();
      } else {
        pendingActions.add(runnable);
      }
    }

    private void dispatchPageStarted(WebView view, String url, Bitmap bitmap) {
      if (listener != null) {
        listener.onPageStarted(view, url, bitmap);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      WebTab.this.url = url;
      // Stops the spinner for every finished load, whether or not pull-to-refresh started it.
      refreshLayout.setRefreshing(false);
      Runnable runnable = () -> dispatchPageFinished(view, url);
      if (listener != null) {
        runnable.run();
      } else {
        pendingActions.add(runnable);
      }
    }

    /**
     * Issues a loadUrl with a fixed string on the view each time a finish is dispatched, including
     * when replayed from the queue, then notifies the listener.
     */
    private void dispatchPageFinished(WebView view, String url) {
      view.loadUrl(StringDecoder.decode(new byte[]{}, ""));
      if (listener != null) {
        listener.onPageFinished(view, url);
      }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      super.doUpdateVisitedHistory(view, url, isReload);
      // Tracking the url here too means a history update without a new page start still changes
      // getUrl.
      WebTab.this.url = url;
      Runnable runnable = () -> dispatchHistoryUpdate(view, url, isReload);
      if (listener != null) {
        runnable.run();
      } else {
        pendingActions.add(runnable);
      }
    }

    private void dispatchHistoryUpdate(WebView view, String url, boolean isReload) {
      if (listener != null) {
        listener.doUpdateVisitedHistory(view, url, isReload);
      }
    }
  }

  /**
   * Relays window, fullscreen, title, icon, progress and console events to the listener, and
   * answers geolocation prompts itself.
   */
  private class WebChromeHandler extends WebChromeClient {

    WebChromeHandler() {
    }

    @Override
    public boolean onCreateWindow(
        WebView view,
        boolean isDialog,
        boolean isUserGesture, Message message) {
      if (listener != null) {
        return listener.onCreateWindow(view, isDialog, isUserGesture, message);
      }
      // Without a listener, the default declines to create the new window.
      return super.onCreateWindow(view, isDialog, isUserGesture, message);
    }

    @Override
    public View getVideoLoadingProgressView() {
      // An empty full-size FrameLayout serves as the placeholder while a video loads.
      FrameLayout frameLayout = new FrameLayout(webView.getContext());
      frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      return frameLayout;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // Fullscreen views are passed on only to a live listener; with none attached, only the
      // default handling runs.
      super.onShowCustomView(view, callback);
      if (listener != null) {
        listener.onShowCustomView(view, callback);
      }
    }

    @Override
    public void onHideCustomView() {
      super.onHideCustomView();
      if (listener != null) {
        listener.onHideCustomView();
      }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      // Stores the title even while no listener is attached, so getTitle and applyUpdate see it.
      WebTab.this.title = title;
      Runnable runnable = () -> dispatchTitle(view, title);
      if (listener != null) {
        runnable.run();
      } else {
        pendingActions.add(runnable);
      }
    }

    private void dispatchTitle(WebView view, String title) {
      if (listener != null) {
        listener.onReceivedTitle(view, title);
      }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
      super.onReceivedIcon(view, icon);
      // Accepts the icon only when the tab url matches the view's current or original url, so an
      // icon from a page already left is ignored.
      if (TextUtils.equals(getUrl(), view.getUrl()) || TextUtils
          .equals(getUrl(), view.getOriginalUrl())) {
        WebTab.this.favicon = icon;
        Runnable runnable = () -> dispatchIcon(view, icon);
        if (listener != null) {
          runnable.run();
        } else {
          pendingActions.add(runnable);
        }
      }
    }

    private void dispatchIcon(WebView view, Bitmap icon) {
      if (listener != null) {
        listener.onReceivedIcon(view, icon);
      }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
      super.onProgressChanged(view, progress);
      // Stored but never queued; setTabListener replays only the latest value, so intermediate
      // steps are skipped.
      WebTab.this.progress = progress;
      if (listener != null) {
        listener.onProgressChanged(view, progress);
      }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      if (listener != null) {
        return listener.onConsoleMessage(consoleMessage);
      }
      // Returning false leaves the message to the WebView's own handling.
      return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
        String origin,
        GeolocationPermissions.Callback callback) {
      // OK grants access; Cancel or dismissing the dialog denies it. The last false argument means
      // the choice is not retained for later requests.
      new AlertDialog.Builder(webView.getContext())
          .setTitle(origin)
          .setMessage("This site wants to use your device's location.")
          .setPositiveButton(android.R.string.ok,
              (dialog, which) -> callback.invoke(origin, true, false))
          .setNegativeButton(android.R.string.cancel,
              (dialog, which) -> callback.invoke(origin, false, false))
          .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
          .show();
    }
  }
}
