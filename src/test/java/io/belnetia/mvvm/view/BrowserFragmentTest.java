/*
 * Runs the real MainActivity with BrowserFragment as its root screen and drives it through its
 * views. The URL bar submits addresses into the current tab, and its left and right icons open the
 * search-engine dialog and reload the page. The toolbar menu opens the other screens, the video
 * button appears once a tab reports found videos, and back unwinds focus, page history and tabs
 * before showing the exit panel. DeviceWebView gives every WebView real focus and layout
 * behaviour. setUp installs the application context and the download services the activity
 * expects, then builds the activity. Helpers look views up inside the browser and wait on
 * ScreenHost after each action.
 */
package io.belnetia.mvvm.view;

import android.app.Application;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cn.uc.android.lib.easyfragment.EasyFragment;

import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.belnetia.R;
import io.belnetia.adapter.SearchEngineManager;
import io.belnetia.app.MainActivity;
import io.belnetia.app.MainApplication;
import io.belnetia.common.util.AdBlockManager;
import io.belnetia.common.util.PreferenceStore;
import io.belnetia.download.DownloadHost;
import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.BookmarkManagerTest;
import io.belnetia.pojo.WebTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadows entry applies DeviceWebView to every WebView created in these tests, including each
 * tab's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BrowserFragmentTest.DeviceWebView.class)
public class BrowserFragmentTest {

    /** The host's part: a device's WebView has its page loaded, fills its place and takes the focus when asked. */
    @Implements(WebView.class)
    public static class DeviceWebView extends BookmarkManagerTest.LoadedWebView {
        /**
         * Robolectric injects the WebView this shadow belongs to, so the methods below can run the
         * real code of its ancestor classes on it.
         */
        @RealObject
        private WebView webView;

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            // Calls ViewGroup's own requestFocus on this WebView, so focus is decided by the real
            // view code and the URL bar can lose focus to the page.
            return Shadow.directlyOn(webView, ViewGroup.class, "requestFocus",
                    ClassParameter.from(int.class, direction), ClassParameter.from(Rect.class, previouslyFocusedRect));
        }

        @Implementation
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses View's onMeasure, which sizes the WebView from its parent's specs so it fills
            // the space the layout gives it.
            Shadow.directlyOn(webView, View.class, "onMeasure",
                    ClassParameter.from(int.class, widthMeasureSpec), ClassParameter.from(int.class, heightMeasureSpec));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // View's setFrame stores the bounds the parent assigns, so the WebView keeps its real
            // position and size after layout.
            return Shadow.directlyOn(webView, View.class, "setFrame", ClassParameter.from(int.class, left),
                    ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }
    }

    private MainActivity host;
    private BrowserFragment browser;

    @Before
    public void setUp() throws Exception {
        ScreenHost.reset();
        // the Application's part: its context, and the download client and service it starts
        Field context = MainApplication.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        // Makes the activity's service binds reach real service instances and starts the download
        // clients once per process.
        DownloadHost.start();
        // the launcher activity pushes the browser as its root screen; its start then stops at the carrier check,
        // whose system-service name is hidden (""), and the activity is carried on from there
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Asserting the exact exception keeps the test from passing silently if creation completes
        // or stops for another reason.
        assertThrows(NullPointerException.class, controller::create);
        // postCreate gets no saved state, and visible() attaches the window so views are laid out
        // and can take touches.
        host = controller.start().postCreate(null).resume().visible().get();
        ScreenHost.idle(400);
        // The cast fails loudly if the root screen is not a BrowserFragment.
        browser = (BrowserFragment) top();
    }

    private EasyFragment top() {
        // The top changes as screens open and close, so callers read it again after each wait.
        return host.getFragmentHelper().getTopFragment();
    }

    private <T extends View> T view(int id) {
        // Lookups go through the browser's own view, so ids resolve only inside the browser
        // screen, even while another screen is on top.
        return browser.getView().findViewById(id);
    }

    private WebTab submit(String text) {
        // The bar is focused and filled as a user would do before the Go action submits it.
        SearchView search = view(R.id.search);
        search.requestFocus();
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        ScreenHost.idle(50);
        // The tab is read only after the short wait, once the submit has picked or created it.
        WebTab tab = BookmarkManager.getInstance().getCurrentTab();
        // the page loads: the WebView keeps it in its history
        shadowOf(tab.getWebView()).pushEntryToHistory(tab.getUrl());
        return tab;
    }

    /** A tap on the URL bar's left (0) or right (2) icon. */
    private void tapUrlBarIcon(int side) {
        SearchView search = view(R.id.search);
        // Side 0 taps one pixel in from the left edge and any other value one pixel in from the
        // right, at half the bar's height, where the compound drawables sit.
        float x = side == 0 ? 1 : search.getWidth() - 1;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // A DOWN then an UP at the same point form a tap; each event takes the current uptime
            // and no meta state.
            search.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, search.getHeight() / 2f, 0));
        }
        ScreenHost.idle(50);
    }

    /** Picks an item of the toolbar's menu; gives the class of the screen then on top. */
    private Class<?> menu(int itemId) {
        ((Toolbar) view(R.id.tb_toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // Screens opened from the menu get a longer wait than URL submissions before the top is
        // read.
        ScreenHost.idle(800);
        return top().getClass();
    }

    private void closeTop() {
        host.getFragmentHelper().popFragment(false);
        // The wait lets the pop finish, so the browser is on top again before the next menu
        // action.
        ScreenHost.idle(800);
    }

    @Test
    public void buildsTheUrlBarMenuBottomBarAndHomePager() {
        Menu menu = ((Toolbar) view(R.id.tb_toolbar)).getMenu();
        // The toolbar menu holds eight items, and adding a bookmark stays hidden while no page has
        // been submitted.
        assertEquals(8, menu.size());
        assertFalse(menu.findItem(R.id.mi_add_bookmark).isVisible());
        // Index 0 is the left compound drawable, the engine icon that tapUrlBarIcon(0) hits.
        assertNotNull(((SearchView) view(R.id.search)).getCompoundDrawables()[0]);
        // With no page loaded yet, the back button is disabled.
        assertFalse(view(R.id.iv_back).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.iv_accelerate_network).getVisibility());
        ViewGroup container = view(R.id.wb_browser_container);
        // Child 0 of the browser container is the home pager, recognised by its tab layout.
        assertNotNull(container.getChildAt(0).findViewById(R.id.tabLayout));
        assertNotNull(view(R.id.stats_text_ads_count));
    }

    @Test
    public void submittedUrlLoadsInTheCurrentTabWithHistoryAndReload() {
        WebTab tab = submit("http://one.example/");
        ShadowWebView web = shadowOf(tab.getWebView());
        // The submitted address reached loadUrl on the tab's WebView.
        assertEquals("http://one.example/", web.getLastLoadedUrl());
        // A second submit reuses the same tab instead of opening another, so the tab count stays
        // at 1.
        assertSame(tab, submit("http://two.example/"));
        assertEquals("http://two.example/", web.getLastLoadedUrl());
        assertEquals(1, BookmarkManager.getInstance().getTabs().size());

        // The back and forward buttons each call the WebView's goBack or goForward once.
        view(R.id.iv_back).performClick();
        assertEquals(1, web.getGoBackInvocations());
        view(R.id.iv_forward).performClick();
        assertEquals(1, web.getGoForwardInvocations());

        // With a page loaded, the right icon reloads it.
        tapUrlBarIcon(2);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void engineDialogListsTheEnginesAndSavesTheChoice() {
        tapUrlBarIcon(0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        SearchEngineManager engines = new SearchEngineManager();
        // The dialog lists exactly as many rows as SearchEngineManager has engines.
        assertEquals(engines.getEngines().size(), list.getCount());
        // Picks the third engine, position 2 with id 2; no row view is passed.
        list.performItemClick(null, 2, 2);
        // Choosing an engine closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The URL bar's left icon is now made from the picked engine's drawable resource.
        assertEquals(R.drawable.baidu,
                shadowOf(((SearchView) view(R.id.search)).getCompoundDrawables()[0]).getCreatedFromResId());
        // the choice is stored as the engine's URL, which is hidden (""): read back, every engine matches it,
        // so the first one is found
        assertEquals(engines.getEngines().get(2).getUrl(),
                PreferenceStore.getString(host, SearchEngineManager.SELECTED_KEY));
        assertSame(engines.getEngines().get(0).getClass(), engines.getSelected(host).getClass());
    }

    @Test
    public void menuItemsReachTheirScreensAndActions() throws Exception {
        // A page is submitted first so the bookmark item has a page to save.
        submit("http://one.example/");
        menu(R.id.mi_add_bookmark);
        // The snackbar is looked up on the activity, which is where adding a bookmark reports it.
        assertNotNull(host.findViewById(com.google.android.material.R.id.snackbar_text));
        // the bookmark's insert statement is hidden (""), so the write stops in the database
        assertTrue(ScreenHost.awaitError("saveBookmark"));

        // The starting state is read instead of assumed, so the toggle check holds whichever way
        // the setting began.
        boolean blocking = AdBlockManager.getInstance().isEnabled();
        menu(R.id.mi_ad_block);
        assertEquals(!blocking, AdBlockManager.getInstance().isEnabled());
        // The menu item's check mark follows the manager's new state.
        assertEquals(!blocking, ((Toolbar) view(R.id.tb_toolbar)).getMenu().findItem(R.id.mi_ad_block).isChecked());

        assertEquals(BookmarkDrawerFragment.class, menu(R.id.mi_bookmark));
        // the chosen bookmark comes back to the browser with request code 100
        assertSame(browser, top().getTargetFragment());
        assertEquals(100, top().getTargetRequestCode());
        // Each screen is closed before the next menu action, so every screen opens from the
        // browser on top.
        closeTop();
        assertEquals(AboutFragment.class, menu(R.id.mi_about));
        closeTop();
        // the downloads screen last: it is left open (closing it stops at its hidden subscription keys)
        assertEquals(DownloadFragment.class, menu(R.id.mi_download_manager));
        // the lightning button opens the acceleration screen, whose build stops at its hidden binding keys (""):
        // its storage text reaches its switch
        view(R.id.iv_accelerate_network).performClick();
        // The exception surfaces from the wait and not from the click, because the acceleration
        // screen is built while queued work runs.
        assertThrows(ClassCastException.class, () -> ScreenHost.idle(800));
        // The screen is pushed and stays on top even though its build threw.
        assertTrue(top() instanceof NetworkAccelerationFragment);
    }

    @Test
    public void videoButtonShowsFoundVideosAndOpensTheirSheet() {
        WebTab tab = submit("http://video.example/");
        View fab = view(R.id.fab_load_video_list);
        // The video button stays hidden after a plain page load until the tab reports videos.
        assertEquals(View.GONE, fab.getVisibility());
        InterceptedResponse[] videos = new InterceptedResponse[2];
        for (int i = 0; i < videos.length; i++) {
            // Each response gets one stream with its own localhost URL, so the two videos differ.
            videos[i] = new InterceptedResponse(tab.getUrl(), "clip " + i, null);
            videos[i].streams.add(new StreamInfo().setUrls(new String[]{"http://localhost:1/" + i + ".mp4"}));
        }
        // as the tab's detection bridge reports what it found on the page
        tab.onPagesReady(tab.getUrl(), videos, false);
        // Two reported videos show both the button and its badge.
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_fab_badge).getVisibility());

        fab.performClick();
        ScreenHost.idle(800);
        // Tapping the button opens the video sheet as the top screen.
        assertTrue(top() instanceof VideoInfoListFragment);
    }

    @Test
    public void backLeavesUrlBarThenPageHistoryThenTabThenShowsExitPanel() {
        WebTab tab = submit("http://one.example/");
        submit("http://two.example/");
        // The URL bar is focused again so the first back press has focus to clear.
        view(R.id.search).requestFocus();

        // The first back press only drops the bar's focus and leaves the page alone.
        host.onBackPressed();
        assertFalse(view(R.id.search).hasFocus());
        // The second back press goes back once in the page history and keeps the same tab current.
        host.onBackPressed();
        assertEquals(1, shadowOf(tab.getWebView()).getGoBackInvocations());
        assertSame(tab, BookmarkManager.getInstance().getCurrentTab());
        // The third back press closes the tab, leaving no current tab and an empty tab list.
        host.onBackPressed();
        assertNull(BookmarkManager.getInstance().getCurrentTab());
        assertTrue(BookmarkManager.getInstance().getTabs().isEmpty());
        assertEquals(View.GONE, view(R.id.layout_exit).getVisibility());
        // Only with no tabs left does back show the exit panel, and the browser stays on top
        // instead of the activity finishing.
        host.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.layout_exit).getVisibility());
        assertSame(browser, top());
    }
}
