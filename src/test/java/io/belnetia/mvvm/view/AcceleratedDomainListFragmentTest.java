/*
 * Drives AcceleratedDomainListFragment against ScreenDatabase seeded with two sites. In the first
 * test, long presses enter selection mode and toggle rows, back leaves the mode without deleting,
 * and the toolbar icon plus a confirmed dialog delete the chosen rows. The second test feeds an
 * invalid site to the add dialog and flips the acceleration switch, then checks that the proxy is
 * running once the screen is left. IO work runs on the trampoline scheduler, so database calls
 * complete inside the click that starts them.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.belnetia.R;
import io.belnetia.common.util.ProxyManager;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AcceleratedDomainListFragmentTest {
    private ScreenDatabase database;
    private ScreenHost host;
    private AcceleratedDomainListFragment screen;

    @Before
    public void setUp() throws Exception {
        // Trampoline runs IO work on the calling thread, so its results are visible right after
        // each click.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        database = ScreenDatabase.install();
        database.addRecord(1, "a.com");
        database.addRecord(2, "b.com");
        host = ScreenHost.start(new ScreenHost.Root());
        screen = new AcceleratedDomainListFragment();
        screen.show(host, true);
        ScreenHost.idle(400);
    }

    @After
    public void tearDown() {
        // The acceleration test leaves the proxy server running. Stopping it here keeps that state
        // out of the next test.
        ProxyManager.getInstance().stop();
        // reset removes the IO handler set in setUp, together with any other RxJava hook.
        RxJavaPlugins.reset();
    }

    private View row(int position) {
        RecyclerView list = screen.getView().findViewById(R.id.rv_list);
        // Child 0 of the list is skipped, so site n sits at child n+1; for example, position 0
        // (a.com) is child 1.
        return list.getChildAt(position + 1);
    }

    private String title() {
        return ((Toolbar) screen.getView().findViewById(R.id.tb_toolbar)).getTitle().toString();
    }

    @Test
    public void listsTheSitesThenSelectsAndDeletesThem() {
        assertEquals("a.com", ((TextView) row(0).findViewById(R.id.tv_domain)).getText().toString());
        // The description panel stays hidden while the table holds sites.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.layout_desc).getVisibility());

        row(0).performLongClick();
        ScreenHost.idle(400);
        assertTrue(((CheckBox) row(0).findViewById(R.id.cb_domain_item)).isChecked());
        // In selection mode the toolbar title becomes the number of selected rows.
        assertEquals("1 selected", title());
        // A second long press on the same row unselects it. No idle is needed, because the title
        // updates within the click.
        row(0).performLongClick();
        assertEquals("0 selected", title());

        row(1).performLongClick();
        // Back only ends selection mode. Both records survive and the checkboxes are hidden again.
        host.onBackPressed();
        ScreenHost.idle(400);
        assertEquals(2, database.records.size());
        assertEquals(View.GONE, row(1).findViewById(R.id.cb_domain_item).getVisibility());

        // The long press selects row 0. Plain clicks then toggle rows, so after the first click on
        // row 1 two rows are selected, and the second click unselects it, leaving only a.com for
        // the delete.
        row(0).performLongClick();
        ScreenHost.idle(400);
        row(1).performClick();
        assertEquals("2 selected", title());
        row(1).performClick();
        screen.getView().findViewById(R.id.tb_toolbar).findViewById(R.id.iv_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle(400);
        // Only b.com is left in the table, and the refreshed list shows it as the first row.
        assertEquals("[b.com]", urls());
        assertEquals("b.com", ((TextView) row(0).findViewById(R.id.tv_domain)).getText().toString());
    }

    /**
     * Joins the record urls as "[a, b]" so a whole table can be compared in one assertion.
     */
    private String urls() {
        StringBuilder urls = new StringBuilder();
        database.records.forEach(record -> urls.append(urls.length() == 0 ? "" : ", ").append(record.url));
        return "[" + urls + "]";
    }

    @Test
    public void refusesABadSiteAndAppliesTheAccelerationSwitchOnLeave() {
        screen.getView().findViewById(R.id.fab_add_domain).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_domain)).setText("not a site");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle(400);
        assertEquals("not a site", ShadowToast.getTextOfLatestToast());
        assertEquals(2, database.records.size());

        // The proxy is off before the switch is touched, so its running after the back press shows
        // that leaving the screen applied the switch.
        assertFalse(ProxyManager.getInstance().isServerRunning());
        screen.getView().findViewById(R.id.layout_network_acceleration_setting).performClick();
        host.onBackPressed();
        ScreenHost.idle(400);
        assertTrue(ProxyManager.getInstance().isServerRunning());
    }
}
