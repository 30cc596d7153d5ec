/*
 * Shows BookmarkDrawerFragment over Browser, a fragment that records the result it receives, with
 * two pages stored in ScreenDatabase. One test clicks a row and checks that the URL comes back as
 * an activity result for request 100 and that the drawer closes. The other long-presses a row,
 * confirms the delete dialog and checks that exactly that page reached the database's delete list.
 * JUnit builds a new test instance per method, so each test gets a fresh Browser.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.belnetia.R;
import io.belnetia.db.entity.Thumbnail;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookmarkDrawerFragmentTest {

    /** Stands in for the browser screen, which opens the URL the drawer hands back for request 100. */
    public static class Browser extends AboutFragment {
        /**
         * The last request code delivered. It stays 0 if no result arrived.
         */
        int requestCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            // Data is kept only for RESULT_OK, so a cancelled result leaves it null and the URL
            // assertion then fails.
            this.data = resultCode == Activity.RESULT_OK ? data : null;
        }
    }

    private ScreenDatabase database;
    private ScreenHost host;
    private final Browser browser = new Browser();

    @Before
    public void setUp() throws Exception {
        // Trampoline makes the drawer's database reads and deletes finish during the call that
        // starts them.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        database = ScreenDatabase.install();
        // Both pages share one 16×16 ARGB bitmap as their favicon, and its pixels are never
        // checked.
        Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        database.pages.add(new Thumbnail("A", "https://a.com/", favicon));
        database.pages.add(new Thumbnail("B", "https://b.com/", favicon));
        host = ScreenHost.start(new ScreenHost.Root());
        // The browser goes on the stack first, so it can be the drawer's target and comes back to
        // the top when the drawer closes.
        browser.show(host, true);
        ScreenHost.idle(400);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private BookmarkDrawerFragment open() {
        BookmarkDrawerFragment drawer = new BookmarkDrawerFragment();
        // Request code 100 is handed back with the result to the target's onActivityResult, where
        // the first test reads it.
        drawer.setTargetFragment(browser, 100);
        drawer.show(host, true);
        ScreenHost.idle(400);
        return drawer;
    }

    private static View row(BookmarkDrawerFragment drawer, int position) {
        // Rows start at child 0 in this list, so the position equals the child index.
        return ((RecyclerView) drawer.getView().findViewById(R.id.rv_bookmark_list)).getChildAt(position);
    }

    @Test
    public void listsThePagesAndHandsThePickedUrlBack() {
        BookmarkDrawerFragment drawer = open();
        assertEquals("https://b.com/", ((TextView) row(drawer, 1).findViewById(R.id.tv_url)).getText().toString());

        row(drawer, 1).performClick();
        ScreenHost.idle(400);

        assertEquals(100, browser.requestCode);
        assertEquals("https://b.com/", browser.data.getStringExtra(BookmarkDrawerFragment.EXTRA_URL));
        // The drawer closed itself after handing the URL back, leaving the browser on top.
        assertSame(browser, host.top());
    }

    @Test
    public void deletesTheSelectedPages() {
        BookmarkDrawerFragment drawer = open();
        row(drawer, 0).performLongClick();
        ScreenHost.idle(400);
        // The long press both enters selection mode and checks the pressed row.
        assertTrue(((CheckBox) row(drawer, 0).findViewById(R.id.cb_bookmark_item)).isChecked());

        drawer.getView().findViewById(R.id.tb_toolbar).findViewById(R.id.iv_icon).performClick();
        // the dialog's button labels are hidden strings, so AppCompat hides the buttons; the test presses it anyway
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle(400);

        assertEquals(1, database.pagesDeleted.size());
        // The first seeded page object itself, not just an equal one, was handed to the delete.
        assertSame(database.pages.get(0), database.pagesDeleted.get(0));
    }
}
