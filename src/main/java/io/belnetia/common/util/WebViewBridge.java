/*
 * Connects a WebView to page-side script by registering a JavaScript interface object, injecting
 * an extractor-specific script for a URL, and turning the page's callbacks into BridgeListener
 * events. handleUrl picks an Extractor through ExtractorRegistry, keeps it in parsed, reports it
 * and runs the script. The page later calls JsCallback methods, which either forward directly or
 * extract or parse JSON on the io scheduler and report on the main thread. state records progress:
 * 0 after a reset or a new URL, 1 or 2 while a script runs, 3 after a result and 4 after a
 * failure.
 */
package io.belnetia.common.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.ExtractorRegistry;
import com.fensadex.InterceptedResponse;
import com.fensadex.net.NetUtils;

public class WebViewBridge {

  private final BridgeListener listener;
  private final WebView webView;
  /**
   * Set by handleUrl and read by onHtmlLoaded, so extraction always uses the extractor of
   * whichever URL was handled last.
   */
  private Extractor parsed;
  /**
   * Holds only the most recently started pipeline, because each callback that starts one
   * overwrites it.
   */
  private io.reactivex.disposables.Disposable subscription;
  private int state;

  /**
   * Disposing the pending pipeline stops its listener callbacks, and the state changes they make,
   * before state returns to 0.
   */
  public void reset() {
    if (subscription != null && !subscription.isDisposed())
      subscription.dispose();
    setState(0);
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public interface BridgeListener {

    void onPageReady(String url, Extractor extractor, boolean isExtractor);

    void onBlockChecked(String url, boolean isExtractor);

    void onError(String url, Throwable throwable, boolean isExtractor);

    void onPagesReady(String url, InterceptedResponse[] pages, boolean isAudio);

    void onBlock2(boolean isBlock);

    void onDownloadRequired(String url, String cookies, String userAgent);
  }

  /**
   * Both arguments are checked for null first, and the callback object is registered at once so
   * page script can reach it from the first load; unbind removes it under the same name.
   */
  @SuppressLint("RestrictedApi")
  public WebViewBridge(WebView webView, BridgeListener listener) {
    androidx.core.util.Preconditions.checkNotNull(webView);
    androidx.core.util.Preconditions.checkNotNull(listener);
    this.webView = webView;
    this.listener = listener;
    webView.addJavascriptInterface(new JsCallback(),
        StringDecoder.decode(new byte[] {}, ""));
  }

  public void unbind() {
    webView.removeJavascriptInterface(StringDecoder.decode(new byte[] {}, ""));
  }

  /**
   * Null or non-matching URLs are ignored with no callback. State is cleared first, and a URL
   * without an extractor ends in onError flagged true with state left at 0. Otherwise onPageReady
   * fires before the script runs, and state becomes 2 for a default extractor and 1 for others.
   */
  public void handleUrl(String url) {
    if (url == null || !url.startsWith(StringDecoder.decode(new byte[] {}, "")) || webView == null)
      return;

    setState(0);
    parsed = ExtractorRegistry.findExtractor(url);
    if (parsed == null) {
      listener.onError(url, new IllegalArgumentException(StringDecoder.decode(new byte[] {}, "")), true);
      return;
    }

    listener.onPageReady(url, parsed, isValid(parsed));
    runExtractorScript(parsed, url);
    if (parsed.isDefault())
      setState(2);
    else
      setState(1);
  }

  public static boolean isValid(Extractor extractor) {
    return extractor != null && StringDecoder.decode(new byte[] {}, "").equalsIgnoreCase(extractor.getHost());
  }

  // Builds the script for the extractor and page, then runs it in the WebView.
  private void runExtractorScript(Extractor extractor, String pageUrl) {
    // The page URL is always escaped, and the referer too when present, because both are spliced
    // into JavaScript string literals; the extractor name picks the template that wraps them.
    String script;
    String url = escapeJs(pageUrl);
    String referer = extractor.getReferer(pageUrl);
    if (NetUtils.isEmpty(referer)) {
      script = StringDecoder.decode(new byte[] {}, "") + url + StringDecoder.decode(new byte[] {}, "");
      String tag = extractor.getName();
      script = tag != null
     ?   StringDecoder.decode(new byte[] {}, "") + tag + StringDecoder.decode(new byte[] {}, "") + script + StringDecoder.decode(new byte[] {}, "") + url + StringDecoder.decode(new byte[] {}, "")
          : String.format(StringDecoder.decode(new byte[] {}, ""), script);
    } else {
      referer = escapeJs(referer);
      String tag = extractor.getName();
      script = tag != null
     ?   StringDecoder.decode(new byte[] {}, "") + tag + StringDecoder.decode(new byte[] {}, "") + referer + StringDecoder.decode(new byte[] {}, "") + url + StringDecoder.decode(new byte[] {}, "")
          : StringDecoder.decode(new byte[] {}, "") + referer + StringDecoder.decode(new byte[] {}, "");
    }
    runScript(script);
  }

  private static String escapeJs(String value) {
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '\'' || c == '"') {
        sb.append('\\').append(c);
      } else if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == '`' || c == 0x2028 || c == 0x2029) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * evaluateJavascript exists from API 19; on older releases the script text is handed to loadUrl
   * instead.
   */
  public void runScript(String script) {
    if (Build.VERSION.SDK_INT >= 19)
      webView.evaluateJavascript(script, null);
    else
      webView.loadUrl(script);
  }

  private class JsCallback {

    @JavascriptInterface
    public void onBlock(boolean isBlock) {
      listener.onBlock2(isBlock);
    }

    @JavascriptInterface
    public void test() {
      Log.e(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""));
    }


    @JavascriptInterface
    public void onHtmlLoaded(String url, String html) {
      if (parsed == null)
        return;
      // On success, notifyPage runs first and doOnTerminate's notifyLoaded follows, leaving state
      // 3. On failure, doOnTerminate runs before the error handler, so notifyLoaded fires and then
      // notifyLoadError leaves state 4.
      subscription = io.reactivex.Observable.just(parsed)
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .map((io.reactivex.functions.Function<Extractor, InterceptedResponse>) extractor -> buildResult(url, html, extractor))
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .doOnTerminate(() -> notifyLoaded(url))
          .subscribe(result -> notifyPage(url, result),
              throwable -> notifyLoadError(url, throwable));
    }

    private InterceptedResponse buildResult(String url, String html, Extractor extractor) {
      InterceptedResponse response = extractor.extract(webView, url, html);
      // A null response, or one with no streams, becomes an exception so the pipeline takes its
      // error path.
      if (response == null || response.streams.isEmpty())
        throw new IllegalStateException(StringDecoder.decode(new byte[] {}, ""));
      return response;
    }

    private void notifyLoaded(String url) {
      setState(3);
      listener.onBlockChecked(url, false);
    }

    private void notifyPage(String url, InterceptedResponse result) {
      setState(3);
      listener.onPagesReady(url, new InterceptedResponse[] { result }, false);
    }

    private void notifyLoadError(String url, Throwable throwable) {
      setState(4);
      listener.onError(url, throwable, false);
    }

    @JavascriptInterface
    public void onFailedToLoadHtml(String url) {
      setState(4);
      listener.onError(url, new IllegalStateException(StringDecoder.decode(new byte[] {}, "")), false);
    }

    @JavascriptInterface
    public void onShowDownloadDialog(String url, String cookies, String userAgent) {
      listener.onDownloadRequired(url, cookies, userAgent);
    }

    @JavascriptInterface
    public void onPreconditionFail(String url) {
      setState(4);
      // The extractor is looked up again from the reported URL rather than taken from parsed, so
      // the error flag reflects that URL.
      Extractor extractor = ExtractorRegistry.findExtractor(url);
      listener.onError(url, new IllegalStateException(StringDecoder.decode(new byte[] {}, "")), isValid(extractor));
    }

    @JavascriptInterface
    public void onExecuteResult(String url, String result) {
      // On success, notifyPages sets state 3 and doOnTerminate's notifyExecuted then resets it to
      // 0. On failure, notifyExecuted runs first and notifyFailure leaves state 4.
      subscription = io.reactivex.Observable.just(result)
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .map((io.reactivex.functions.Function<String, InterceptedResponse[]>) bridgeResult -> parseResults(result, bridgeResult))
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .doOnTerminate(() -> notifyExecuted(url))
          .subscribe(results -> notifyPages(url, results),
              throwable -> notifyFailure(url, throwable));
    }

    private InterceptedResponse[] parseResults(String result, String bridgeResult) {
      // Empty text, or text starting with one marker prefix, is rejected before Gson sees it. Text
      // starting with a second prefix is read as an array, and anything else as one object wrapped
      // in a one-element array. Only the first element's streams are checked.
      if (NetUtils.isEmpty(result) || result.startsWith(StringDecoder.decode(new byte[] {}, "")))
        throw new com.google.gson.JsonParseException(result);

      com.google.gson.Gson gson = new com.google.gson.Gson();
      InterceptedResponse[] results = null;
      if (result.startsWith(StringDecoder.decode(new byte[] {}, "")))
        results = gson.fromJson(result, InterceptedResponse[].class);
      else {
        InterceptedResponse singleResult = gson.fromJson(result, InterceptedResponse.class);
        if (singleResult != null)
          results = new InterceptedResponse[] { singleResult };
      }

      //check everything fine
      if (results == null || results.length == 0 || results[0].streams.isEmpty())
        throw new IllegalStateException(StringDecoder.decode(new byte[] {}, ""));

      return results;
    }

    private void notifyExecuted(String url) {
      setState(0);
      Extractor extractor = ExtractorRegistry.findExtractor(url);
      boolean valid = isValid(extractor);
      listener.onBlockChecked(url, valid);
    }

    private void notifyPages(String url, InterceptedResponse[] results) {
      setState(3);
      // The audio flag comes from the first result only.
      listener.onPagesReady(url, results, results[0].audio);
    }

    private void notifyFailure(String url, Throwable throwable) {
      setState(4);
      Extractor extractor = ExtractorRegistry.findExtractor(url);
      boolean valid = isValid(extractor);
      listener.onError(url, throwable, valid);
    }
  }
}
