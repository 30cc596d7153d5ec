/*
 * Runs four view models under Robolectric and checks their actions through their own getters or by
 * index into everything they published. record() puts every published value into one list, in
 * order, and DetailViewModelTest reuses it. The tab, proxy and selection tests each use a fresh
 * view model, but ProxyManager is a shared singleton that the proxy test switches on and back off.
 */
package io.belnetia.mvvm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.binder.ValueBinding;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;

import io.belnetia.common.util.ProxyManager;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.Thumbnail;
import io.belnetia.pojo.BookmarkListItem;
import io.belnetia.pojo.PageRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewModelsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Every binding key of the view models is hidden (""), so one binding hears all their values. */
    static List<Object> record(BindingViewModel viewModel) {
        List<Object> values = new ArrayList<>();
        // values::add keeps every value in publication order, duplicates included, so tests can
        // index into the list.
        viewModel.bind("", new ValueBinding<>(values::add));
        return values;
    }

    @Test
    public void tabListRefreshesItsRows() {
        // setup() takes the Activity through create, start and resume before addTab uses it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectionViewModel tabs = new SelectionViewModel();
        List<Object> values = record(tabs);
        tabs.addTab(activity);
        tabs.refreshTabs();
        // Only the last value, the one refreshTabs published, is checked to be a DataChange.
        assertTrue(values.get(values.size() - 1) instanceof DataChange);
    }

    @Test
    public void accelerationPanelShowsTheQuotaAndSwitchesTheProxy() {
        StorageViewModel panel = new StorageViewModel(app);
        List<Object> values = record(panel);
        ProxyManager proxy = ProxyManager.getInstance();
        panel.refreshRemainingData();
        // Expected percentage is what is left of the quota, scaled to 100 and truncated by the int
        // cast: a quota of 1000 with 250 used leaves 750 and gives 75.
        long left = proxy.getTrafficQuota() - proxy.getUsedTraffic();
        assertEquals((int) (left * 100.0f / proxy.getTrafficQuota()), values.get(1));
        // Indexes 1, 2 and 5 depend on how many values construction, refresh and
        // setAccelerationEnabled each publish; a change in that count shifts them.
        assertEquals(false, values.get(2));
        panel.setAccelerationEnabled(true);
        // The view model switches the shared ProxyManager server itself, and the test turns it off
        // again at the end.
        assertTrue(proxy.isServerRunning());
        panel.refreshRemainingData();
        assertEquals(true, values.get(5));
        panel.setAccelerationEnabled(false);
        assertFalse(proxy.isServerRunning());
    }

    @Test
    public void bookmarkDrawerSelectsAndClearsPages() {
        NativeAdListViewModel drawer = new NativeAdListViewModel();
        List<Object> values = record(drawer);
        PageRecord page = new PageRecord(new Thumbnail("title", "https://example.com/", null));
        drawer.toggleItem(page);
        // toggleItem marks the given PageRecord itself, not a copy, and its first published value
        // is a DataChange.
        assertTrue(page.getSelected());
        assertEquals(1, drawer.getSelectedCount());
        assertTrue(values.get(0) instanceof DataChange);
        drawer.clearSelection();
        assertFalse(page.getSelected());
        assertEquals(0, drawer.getSelectedCount());
    }

    @Test
    public void bookmarkListSelectsAndClearsTheSelection() {
        RecordViewModel bookmarks = new RecordViewModel();
        List<Object> values = record(bookmarks);
        BookmarkListItem item = new BookmarkListItem(new Cover("title", "https://example.com/", null));
        bookmarks.toggleSelection(item);
        assertTrue(item.isSelected());
        assertEquals(1, bookmarks.getSelectedCount());
        assertTrue(values.get(0) instanceof DataChange);
        // Unlike the drawer test, only the count is checked after clearSelection, not the item's
        // own flag.
        bookmarks.clearSelection();
        assertEquals(0, bookmarks.getSelectedCount());
    }
}
