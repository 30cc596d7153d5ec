/*
 * Exercises the tab switcher. Two tabs are opened and given icons, and the switcher is shown over
 * a root page. The test then selects the first tab, deletes the second and opens a new one,
 * checking the tab manager and the top fragment after each step. open is called again for each
 * round because selecting a tab closes the switcher.
 */
package io.belnetia.mvvm.view;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.belnetia.R;
import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.WebTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TabListDialogFragmentTest {

    /**
     * Set at the start of the test; open relies on it being set.
     */
    private ScreenHost host;

    // as the browser's tab button opens the switcher
    private RecyclerView open() {
        new TabListDialogFragment().show(host, true);
        ScreenHost.idle(800);
        // Checks that the switcher reached the top before its list is read, so a failed push shows
        // up here rather than as a null view.
        assertTrue(host.top() instanceof TabListDialogFragment);
        return host.top().getView().findViewById(R.id.rv_tab_list);
    }

    @Test
    public void listsSelectsDeletesAndOpensTabs() throws Exception {
        ScreenHost.reset();
        ScreenHost.Root root = new ScreenHost.Root();
        host = ScreenHost.start(root);
        BookmarkManager tabs = BookmarkManager.getInstance();
        WebTab first = tabs.openTab(host, "http://one.example/");
        WebTab second = tabs.openTab(host, "http://two.example/");
        // the pages send their icons (the Application's image binder, which also takes none, is not set up here)
        for (WebTab tab : tabs.getTabs()) {
            // Robolectric's WebView shadow keeps the chrome client the tab installed, so the test
            // can call onReceivedIcon directly, as a loading page would.
            shadowOf(tab.getWebView()).getWebChromeClient().onReceivedIcon(tab.getWebView(),
                    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        }

        RecyclerView list = open();
        assertEquals(2, list.getChildCount());
        assertFalse(list.getChildAt(0).isSelected());
        // The second tab, opened last, is current, so only its row is selected.
        assertTrue(list.getChildAt(1).isSelected());
        list.getChildAt(0).performClick();
        ScreenHost.idle(800);
        assertSame(first, tabs.getCurrentTab());
        // Picking a tab closes the switcher and leaves root on top.
        assertSame(root, host.top());

        list = open();
        list.getChildAt(1).findViewById(R.id.deleteAction).performClick();
        // The switcher stays open after a delete, so list is still the view on screen and should
        // have dropped to one row.
        ScreenHost.idle(100);
        assertEquals(1, list.getChildCount());
        assertEquals(List.of(first), tabs.getTabs());

        host.top().getView().findViewById(R.id.iv_new_tab).performClick();
        ScreenHost.idle(800);
        assertEquals(2, tabs.getTabs().size());
        // The new tab is added after first and becomes the current tab.
        assertSame(tabs.getTabs().get(1), tabs.getCurrentTab());
        assertSame(root, host.top());
    }
}
