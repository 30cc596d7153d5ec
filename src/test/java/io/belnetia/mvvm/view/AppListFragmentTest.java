/*
 * Adds AppListFragment above a root screen and checks that, with no app list from remote config,
 * the loading view stays visible and the content container stays hidden. The toolbar's navigation
 * button then brings the root back to the top.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import io.belnetia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

    @Test
    public void theSponsoredAppsWaitForTheRemoteListAndTheBackArrowCloses() {
        ScreenHost.Root home = new ScreenHost.Root();
        ScreenHost host = ScreenHost.start(home);
        AppListFragment apps = new AppListFragment();
        apps.addTo(host, true);
        // Gives the added screen time to attach and request its list before the views are read.
        ScreenHost.idle(400);

        // the apps come from remote config under a hidden key, which holds none, so the loading view stays
        assertEquals(View.VISIBLE, apps.getView().findViewById(R.id.easyfragment_tv_loading_text).getVisibility());
        assertEquals(View.GONE, apps.getView().findViewById(R.id.easyfragment_layout_content_container).getVisibility());
        Toolbar toolbar = apps.getView().findViewById(R.id.tb_toolbar);
        // The toolbar's first child is taken to be its navigation button.
        toolbar.getChildAt(0).performClick();
        ScreenHost.idle(400);
        // Comparing with the very root instance proves the list screen was removed rather than
        // another screen pushed.
        assertSame(home, host.top());
    }
}
