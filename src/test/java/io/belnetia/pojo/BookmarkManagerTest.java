/*
 * Walks BookmarkManager through opening, switching, closing and saving tabs on Robolectric
 * WebViews. Every Listener and Callback call is recorded as a string in one list and compared in
 * order. The manager is then filled until isFull(), and the test checks that one more openTab is
 * refused while openUrl reuses a tab. Last, it checks what persist() writes under KEY_OPEN_TABS.
 */
package io.belnetia.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import io.belnetia.common.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BookmarkManagerTest.LoadedWebView.class)
public class BookmarkManagerTest {

    // The host's part: a device's WebView reports its page loaded (progress 100), Robolectric's reports 0
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Test
    public void opensSwitchesAndClosesTabsUpToTheLimit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        BookmarkManager manager = new BookmarkManager();
        manager.setListener(new BookmarkManager.Listener() {
            @Override
            public void onTabChanged(WebTab oldTab, WebTab newTab) {
                heard.add((oldTab == null ? null : oldTab.getUrl()) + " > " + (newTab == null ? null : newTab.getUrl()));
            }

            @Override
            public void onTabClosed(WebTab tab) {
                heard.add("closed " + tab.getUrl());
            }

            @Override
            public void onTabUpdated(WebTab tab) {
                heard.add("updated " + tab.getUrl());
            }
        });
        manager.setCallback(new BookmarkManager.Callback() {
            @Override
            public void onTabCountChanged(int count) {
                heard.add("count " + count);
            }

            @Override
            public void onTabLimitReached() {
                heard.add("limit");
            }
        });

        WebTab first = manager.openTab(activity, "http://a.test/");
        manager.openChildTab(activity, "http://b.test/", first);
        WebTab child = manager.getCurrentTab();
        assertSame(first, child.getParent());
        assertEquals("http://b.test/", shadowOf(child.getWebView()).getLastLoadedUrl());
        manager.select(first);
        manager.setCurrent(child);
        // count 0 is expected before any tab opens. Each open reports the new count before its
        // switch, and select and setCurrent each report one switch.
        assertEquals(Arrays.asList("count 0", "count 1", "null > http://a.test/", "count 2",
                "http://a.test/ > http://b.test/", "http://b.test/ > http://a.test/", "http://a.test/ > http://b.test/"), heard);

        heard.clear();
        shadowOf(child.getWebView()).setCanGoBack(true);
        // closeTop on a tab that can go back only calls goBack once and reports nothing, since the
        // list below starts with the second close.
        manager.closeTop();
        assertEquals(1, shadowOf(child.getWebView()).getGoBackInvocations());
        shadowOf(child.getWebView()).setCanGoBack(false);
        manager.closeTop();
        // The second closeTop switches to a first, then reports count 1, and only then reports the
        // tab as closed.
        assertEquals(Arrays.asList("http://b.test/ > http://a.test/", "count 1", "closed http://b.test/"), heard);
        assertEquals(Arrays.asList(first), manager.getItems());
        // The closed tab's WebView must be destroyed, not just dropped from the list.
        assertTrue(shadowOf(child.getWebView()).wasDestroyCalled());

        // Opens tabs until isFull(), so the number opened depends on MAX_TABS.
        while (!manager.isFull()) {
            manager.openTab(activity, "http://more.test/");
        }
        heard.clear();
        // At the limit, openTab returns null and fires onTabLimitReached; openUrl then loads into
        // an existing tab, reported as updated, without adding a tab.
        assertNull(manager.openTab(activity, "http://c.test/"));
        manager.openUrl(activity, "http://c.test/");
        assertEquals(BookmarkManager.MAX_TABS, manager.getTabs().size());
        assertEquals(Arrays.asList("limit", "updated http://c.test/"), heard);

        manager.persist();
        String saved = PreferenceStore.getString(activity, BookmarkManager.KEY_OPEN_TABS);
        // Tabs are saved as one newline-separated string in tab order; the closed tab b must not
        // appear.
        assertTrue(saved, saved.startsWith("http://a.test/\nhttp://more.test/\n"));
        assertFalse(saved.contains("http://b.test/"));
    }
}
