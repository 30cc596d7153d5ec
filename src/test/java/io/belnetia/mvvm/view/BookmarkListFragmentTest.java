/*
 * Places BookmarkListFragment as page 1 of a TabPageController built like the browser's home
 * pager, over two covers stored in ScreenDatabase. It checks that rows show title and URL and that
 * a click opens the URL in the current tab. A long press, the delete button and the dialog then
 * remove the chosen cover. Finally, the list's subscription to the cover table must end when the
 * fragment is removed.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.belnetia.R;
import io.belnetia.common.ui.TabPageController;
import io.belnetia.common.ui.TabPageControllerTest;
import io.belnetia.db.entity.Cover;
import io.belnetia.pojo.BookmarkManager;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListFragmentTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void theHomePagersSecondPageListsVisitedPagesAndDeletesTheSelected() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ScreenDatabase database = ScreenDatabase.install();
        Bitmap cover = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // as BrowserFragment.addHistory writes a visit: new Cover(url, title, icon)
        database.covers.add(new Cover("http://one.example/", "One Title", cover));
        // The second cover has no icon, and it is the row whose text is checked below.
        database.covers.add(new Cover("http://two.example/", "Two Title", null));
        // stands in for the browser screen, whose home pager fills its content container
        TabPageControllerTest.Page home = new TabPageControllerTest.Page();
        ScreenHost host = ScreenHost.start(home);

        // the browser screen's home pager: page 0 is the home page, page 1 this list
        BookmarkListFragment page = new BookmarkListFragment();
        // Two blank titles match the page count of 2. The provider returns the list built above
        // for position 1, so the test keeps a reference to the fragment the pager shows.
        TabPageController pager = new TabPageController.Builder()
                .setHost(home)
                .setContainerId(R.id.easyfragment_layout_content_container)
                .setTabLayout(new TabLayout(host))
                .setTitles(new String[]{"", ""})
                .setPageCount(2)
                .setFragmentProvider(position -> position == 0 ? new ScreenHost.Root() : page)
                .build();
        ScreenHost.idle(400);
        // Selecting page 1 makes the controller add the list, and idling lets it attach and read
        // the covers.
        pager.selectPage(1, false);
        ScreenHost.idle(400);

        RecyclerView list = page.getView().findViewById(R.id.rv_bookmark_list);
        // Child 1 shows the second cover added, so the rows follow insertion order with no leading
        // non-row child.
        assertEquals("Two Title", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://two.example/", ((TextView) list.getChildAt(1).findViewById(R.id.tv_url)).getText().toString());
        list.getChildAt(1).performClick();
        // A click loads the row's URL through BookmarkManager's current tab instead of opening
        // another screen.
        assertEquals("http://two.example/", BookmarkManager.getInstance().getCurrentTab().getUrl());

        // The long press on row 0 starts selection and reveals the delete button.
        list.getChildAt(0).performLongClick();
        ScreenHost.idle(400);
        View delete = page.getView().findViewById(R.id.fab_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // the dialog's button labels are hidden strings, so AppCompat hides the buttons; the test presses it anyway
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle(400);
        // The long-pressed first cover is the instance handed to the delete.
        assertSame(database.covers.get(0), database.coversDeleted.get(0));
        // Once the delete completes, selection ends and the button hides again.
        assertEquals(View.GONE, delete.getVisibility());

        // the list follows the table while the page lives, and lets go of it when the page goes
        assertTrue(database.coverUpdates.hasSubscribers());
        // commitNow removes the page synchronously, so its teardown has run before the next check.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(database.coverUpdates.hasSubscribers());
    }
}
