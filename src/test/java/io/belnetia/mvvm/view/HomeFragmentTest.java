/*
 * Drives the home page inside a one-page pager hosted on ScreenHost, and checks its three stat
 * counters, its recent-sites grid and its gift button. The test first resets the shared tab
 * manager and the database, sets the application context and one stored integer, and then starts
 * the pager so that its provider creates the HomeFragment the test inspects. The recent-sites
 * query fails, so the test waits for that error. It then pushes a two-entry list straight into the
 * fragment's view model by reflection, and checks the grid rows and the results of the clicks.
 */
package io.belnetia.mvvm.view;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;
import io.belnetia.R;
import io.belnetia.app.MainApplication;
import io.belnetia.common.ui.TabPageController;
import io.belnetia.common.util.PreferenceStore;
import io.belnetia.db.entity.PageEntry;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.FavoriteViewModel;
import io.belnetia.pojo.BookmarkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeFragmentTest {

    /** The browser's home content: a pager whose first page is the home page. */
    @FragmentContainer(containerId = R.layout.layout_main_content)
    public static class Pager extends EasyFragment {
        /**
         * Assigned by the fragment provider when the controller builds the page, and null until
         * then, so the test reads it only after ScreenHost.start has returned.
         */
        HomeFragment home;

        @Override
        public void notifyCreated() {
            super.notifyCreated();
            // Runs in notifyCreated because it needs getView() for the parent view and the tab
            // layout; with one page and an offscreen limit of 1, the home page is created as soon
            // as the controller is built.
            new TabPageController.Builder()
                    .setHost(this)
                    .setParentView(getView())
                    .setContainerId(R.id.layout_content_container)
                    .setPageCount(1)
                    .setOffscreenLimit(1)
                    .setTitles(new String[]{"home"})
                    .setTabLayout((TabLayout) getView().findViewById(R.id.tabLayout))
                    .setFragmentProvider(position -> home = new HomeFragment())
                    .build();
        }
    }

    @Test
    public void showsStatsAndRecentSitesAndGiftOpensSponsoredApps() throws Exception {
        // Clears the tab manager singleton and installs an in-memory database before any fragment
        // reaches for either.
        ScreenHost.reset();
        // the Application's part: its context, which the sponsored apps' ad policy reads
        Field context = MainApplication.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        context.set(null, RuntimeEnvironment.getApplication());
        // the video count and the watched time are stored under hidden keys (""), so both read the same value
        PreferenceStore.putInt(RuntimeEnvironment.getApplication(), "", 1500);
        Pager pager = new Pager();
        ScreenHost host = ScreenHost.start(pager);
        HomeFragment home = pager.home;
        assertEquals("0", ((TextView) home.findView(R.id.stats_text_ads_count)).getText().toString());
        assertEquals("1", ((TextView) home.findView(R.id.stats_text_video_count)).getText().toString());
        assertEquals("25", ((TextView) home.findView(R.id.stats_text_time_count)).getText().toString());
        // that key is also the user-agent token's: a new tab would read the number as its token and fail
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceStore.PREFS_NAME, 0).edit().clear().commit();

        // the recent sites' query stops at its hidden table name; the list it would bring is handed in
        assertTrue(ScreenHost.awaitError("addObserver"));
        // The view model sits in a private field of the base fragment and dispatch is not public
        // on BindingViewModel, so both are opened by reflection.
        Field model = BaseStateFragment.class.getDeclaredField("viewModel");
        model.setAccessible(true);
        Method dispatch = BindingViewModel.class.getDeclaredMethod("dispatch", String.class, Object.class);
        dispatch.setAccessible(true);
        // Delivers the two entries under the favorites key as if the query had returned them; the
        // grid should show them in this order.
        dispatch.invoke(model.get(home), FavoriteViewModel.KEY_FAVORITES, Arrays.asList(
                new PageEntry("http://one.example/", "One", null), new PageEntry("http://two.example/", "Two", null)));
        // Lets the main looper deliver the dispatched list and lay out the grid before its
        // children are counted.
        ScreenHost.idle(50);
        RecyclerView grid = home.findView(R.id.rv_list);
        assertEquals(2, grid.getChildCount());
        // Child 1 is the second entry, so its title is "Two".
        assertEquals("Two", ((TextView) grid.getChildAt(1).findViewById(R.id.textTitle)).getText().toString());
        grid.getChildAt(1).performClick();
        // The click loads the entry's URL into the current tab of the tab manager that reset
        // cleared.
        assertEquals("http://two.example/", BookmarkManager.getInstance().getCurrentTab().getUrl());

        home.findView(R.id.vw_gift).performClick();
        // 800 ms outlasts the 350 ms fragment animation set in ScreenHost.onCreate, so the pushed
        // screen is on top before it is checked.
        ScreenHost.idle(800);
        assertTrue(host.top() instanceof AppListFragment);
    }
}
