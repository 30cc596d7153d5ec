package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import io.belnetia.R;
import io.belnetia.app.MainActivity;
import io.belnetia.download.DownloadHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    @Test
    public void theDownloadsScreenStopsAtItsHiddenEventNames() {
        DownloadHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadFragment downloads = new DownloadFragment();
        downloads.show(activity, true);
        ScreenHost.idle(400);

        Toolbar toolbar = downloads.getView().findViewById(R.id.tb_toolbar);
        assertEquals(View.GONE, ((View) toolbar.findViewById(R.id.iv_icon).getParent()).getVisibility());
        // the ten download events are subscribed under hidden names, which the view model knows none of, so no
        // task reaches the list and the loading view stays
        assertEquals(View.VISIBLE, downloads.getView().findViewById(R.id.easyfragment_tv_loading_text).getVisibility());
        toolbar.getMenu().performIdentifierAction(R.id.mi_delete_all, 0);
        assertNull(ShadowDialog.getLatestDialog());

        try {
            activity.onBackPressed();
            ScreenHost.idle(400);
            fail();
        } catch (NullPointerException e) {
            // leaving, the screen disposes the ten subscriptions it never got
        }
        assertSame(downloads, activity.getFragmentHelper().getTopFragment());
    }
}
