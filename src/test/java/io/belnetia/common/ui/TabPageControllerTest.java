/*
 * Builds a TabPageController over two pages inside an EasyFragment host that ScreenHost shows. It
 * checks the tab titles and the current page, both right after build and after selectPage. It also
 * checks that the current page gets an event when another fragment is shown over the host. Page is
 * an EasyFragment with no code of its own, used for the host, the pages and the covering fragment.
 */
package io.belnetia.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import io.belnetia.R;
import io.belnetia.mvvm.view.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TabPageControllerTest {

    @FragmentContainer(containerId = R.layout.easyfragment_page_base)
    public static class Page extends EasyFragment {
    }

    @Test
    public void pagesShowInTheHostAndFollowItsLifecycle() {
        Page host = new Page();
        ScreenHost activity = ScreenHost.start(host);
        Page[] pages = {new Page(), new Page()};
        TabLayout tabs = new TabLayout(activity);
        TabPageController controller = new TabPageController.Builder()
                .setHost(host)
                .setContainerId(R.id.easyfragment_layout_content_container)
                .setTabLayout(tabs)
                .setTitles(new String[]{"Home", "Tabs"})
                .setPageCount(2)
                .setFragmentProvider(position -> pages[position])
                .build();
        ScreenHost.idle(400);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Tabs", tabs.getTabAt(1).getText());
        // Page 0 is current right after build, before any selection.
        assertSame(pages[0], controller.getCurrentFragment());

        controller.selectPage(1, false);
        ScreenHost.idle(400);
        assertEquals(1, controller.getCurrentPage());
        assertSame(pages[1], controller.getCurrentFragment());

        List<String> events = new ArrayList<>();
        // Registers a callback for event 3. The check below requires exactly one "hidden" entry
        // once another Page is shown over the host.
        pages[1].runOnEvent(3, "hidden", events::add);
        new Page().show(activity, false);
        ScreenHost.idle(400);
        assertEquals("[hidden]", events.toString());
    }
}
