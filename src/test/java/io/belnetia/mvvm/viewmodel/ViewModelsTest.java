package io.belnetia.mvvm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.binder.ValueBinding;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;

import io.belnetia.adapter.engine.SearchEngine;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.db.entity.HistoryRecord;
import io.belnetia.db.entity.Thumbnail;
import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.PageRecord;
import io.belnetia.pojo.WebTab;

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
        viewModel.bind("", new ValueBinding<>(values::add));
        return values;
    }

    @Test
    public void searchEngineChoiceStopsAtTheHiddenEngineAddresses() {
        MainViewModel main = new MainViewModel();
        List<SearchEngine> engines = main.loadRecords();
        assertEquals(8, engines.size());
        main.addRecord(app, engines.get(1));
        // every engine's address is "", so the stored choice reads back as the first engine
        assertSame(engines.get(0), main.findRecord(app));
        assertEquals(0, main.findRecordIndex(app));
    }

    @Test
    public void tabListAddsSelectsAndRemovesTabs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectionViewModel tabs = new SelectionViewModel();
        List<Object> values = record(tabs);
        List<WebTab> open = BookmarkManager.getInstance().getItems();
        int before = open.size();
        tabs.addTab(activity);
        tabs.addTab(activity);
        assertEquals(before + 2, open.size());
        WebTab first = open.get(before);
        tabs.selectTab(first);
        assertSame(first, tabs.getCurrentTab());
        assertSame(open, values.get(values.size() - 1));
        tabs.refreshTabs();
        assertTrue(values.get(values.size() - 1) instanceof DataChange);
        tabs.removeTab(first);
        assertEquals(before + 1, open.size());
        assertFalse(open.contains(first));
    }

    @Test
    public void storedListsStopAtTheHiddenDatabaseName() {
        EasyFragment fragment = new EasyFragment() {
        };
        assertThrows(IllegalArgumentException.class, () -> new FavoriteViewModel().subscribe(fragment));
        assertThrows(IllegalArgumentException.class, () -> new SearchViewModel(app).loadHistory());
        assertThrows(IllegalArgumentException.class, () -> new NativeAdListViewModel().loadItems(app));
    }

    @Test
    public void acceleratedSitesAreMarkedForDeletionButNoneIsAdded() {
        SearchViewModel sites = new SearchViewModel(app);
        List<Object> values = record(sites);
        // the host patterns are hidden, so no typed address is accepted
        assertFalse(sites.findBinding("https://www.example.com/videos"));
        HistoryRecord record = HistoryRecord.create("example.com");
        sites.markForDeletion(record);
        assertTrue(sites.isMarked(record));
        assertEquals(1, sites.getMarkedCount());
        assertTrue(values.get(0) instanceof DataChange);
        sites.unmark(record);
        assertFalse(sites.isMarked(record));
        assertEquals(0, sites.getHistoryCount());
    }

    @Test
    public void accelerationPanelShowsTheQuotaAndSwitchesTheProxy() {
        StorageViewModel panel = new StorageViewModel(app);
        List<Object> values = record(panel);
        ProxyManager proxy = ProxyManager.getInstance();
        panel.refreshStorage();
        long left = proxy.getTrafficQuota() - proxy.getUsedTraffic();
        assertEquals((int) (left * 100.0f / proxy.getTrafficQuota()), values.get(1));
        assertEquals(false, values.get(2));
        panel.setAutoClean(true);
        assertTrue(proxy.isServerRunning());
        panel.refreshStorage();
        assertEquals(true, values.get(5));
        panel.setAutoClean(false);
        assertFalse(proxy.isServerRunning());
    }

    @Test
    public void bookmarkDrawerSelectsAndClearsPages() {
        NativeAdListViewModel drawer = new NativeAdListViewModel();
        List<Object> values = record(drawer);
        PageRecord page = new PageRecord(new Thumbnail("title", "https://example.com/", null));
        drawer.toggleItem(page);
        assertTrue(page.getSelected());
        assertEquals(1, drawer.getItemCount());
        assertTrue(values.get(0) instanceof DataChange);
        drawer.clearSelection();
        assertFalse(page.getSelected());
        assertEquals(0, drawer.getItemCount());
    }
}
