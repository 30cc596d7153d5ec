/*
 * Drives WebViewBridge on a Robolectric WebView, with the io and main-thread schedulers replaced
 * by trampoline so its Rx work runs inline. It then plays the page script's answer by calling,
 * through reflection, the JavaScript interface the bridge registered. Recorder writes each
 * listener callback's name into calls and keeps the last error, so the test can check the callback
 * order and the bridge's state number after each step.
 */
package io.belnetia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;
import com.google.gson.JsonParseException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewBridgeTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Set by Recorder.onError and read by the assertions after the script result.
     */
    private Throwable error;

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void scriptResultReachesTheListener() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebViewBridge bridge = new WebViewBridge(webView, new Recorder());
        String url = "https://example.com/watch";

        bridge.handleUrl(url);
        assertEquals("onPageReady", calls.get(0));
        // Right after handleUrl, the bridge must be in state 1 or 2.
        assertTrue(bridge.getState() == 1 || bridge.getState() == 2);

        // the page's script answers through the interface the bridge added to the WebView
        Object callback = shadowOf(webView).getJavascriptInterface(com.StringDecoder.decode(new byte[]{}, ""));
        Method onExecuteResult = callback.getClass().getMethod("onExecuteResult", String.class, String.class);
        // The method is public, but the callback's class may not be; without setAccessible, invoke
        // could throw IllegalAccessException.
        onExecuteResult.setAccessible(true);
        onExecuteResult.invoke(callback, url, "{\"items\":[]}");

        // the hidden error prefix is "", so every result is taken for an error message
        assertEquals("onError", calls.get(calls.size() - 1));
        assertTrue(error instanceof JsonParseException);
        assertEquals("{\"items\":[]}", error.getMessage());
        // After the error, the bridge is in state 4.
        assertEquals(4, bridge.getState());
        bridge.unbind();
    }

    private class Recorder implements WebViewBridge.BridgeListener {
        @Override
        public void onPageReady(String url, Extractor extractor, boolean isExtractor) {
            calls.add("onPageReady");
        }

        @Override
        public void onBlockChecked(String url, boolean isExtractor) {
            calls.add("onBlockChecked");
        }

        @Override
        public void onError(String url, Throwable throwable, boolean isExtractor) {
            calls.add("onError");
            error = throwable;
        }

        @Override
        public void onPagesReady(String url, InterceptedResponse[] pages, boolean isAudio) {
            calls.add("onPagesReady");
        }

        /**
         * Left empty: the test records neither onBlock2 nor onDownloadRequired.
         */
        @Override
        public void onBlock2(boolean isBlock) {
        }

        @Override
        public void onDownloadRequired(String url, String cookies, String userAgent) {
        }
    }
}
