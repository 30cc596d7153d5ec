/*
 * Checks how WebTab connects to its WebView: loadUrl reaches the view, the view's client callbacks
 * reach the TabListener, and detectVideos answers from ResultCache before it starts an extraction.
 * The listener is a dynamic proxy that records each method name, adding the progress for
 * onProgressChanged.
 */
package io.belnetia.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.fensadex.InterceptedResponse;

import io.belnetia.common.util.ResultCache;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebTabTest {

    @Test
    public void loadsReportsPageEventsAndTakesCachedResultsFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebTab tab = new WebTab(activity, "http://page.test/");
        WebView view = tab.getWebView();
        tab.loadUrl("http://page.test/a");
        assertEquals("http://page.test/a", shadowOf(view).getLastLoadedUrl());

        List<String> heard = new ArrayList<>();
        TabListener listener = (TabListener) Proxy.newProxyInstance(TabListener.class.getClassLoader(),
                new Class<?>[]{TabListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + (method.getName().equals("onProgressChanged") ? " " + args[1] : ""));
                    // A proxy returning null from a method with a boolean return type throws on
                    // unboxing, so boolean methods get false.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://page.test/a", null);
        // onPageStarted fired before any listener was set, yet it is heard first and then a
        // progress of 0, so setting the listener replays the page already started.
        tab.setTabListener(listener);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://page.test/a");
        assertEquals(Arrays.asList("onPageStarted", "onProgressChanged 0", "onProgressChanged 60", "onPageFinished"), heard);

        heard.clear();
        InterceptedResponse[] cached = {new InterceptedResponse("http://page.test/a", "A video", null)};
        ResultCache.put("http://page.test/a", cached);
        // A cached URL reports onExtractSuccess and keeps the very cached array as downloads; an
        // uncached URL only reports onExtractStart.
        tab.detectVideos("http://page.test/a");
        assertSame(cached, tab.getDownloads());
        tab.detectVideos("http://page.test/b");
        assertEquals(Arrays.asList("onExtractSuccess", "onExtractStart"), heard);
    }
}
