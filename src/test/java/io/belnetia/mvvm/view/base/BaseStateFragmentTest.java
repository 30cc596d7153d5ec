/*
 * Shows an AboutFragment in a ScreenHost under Robolectric and checks that its error-state retry
 * button follows each showErrorState call. The button stays gone for an error passed false, then
 * turns visible when a later error on the same view passes true with a label.
 */
package io.belnetia.mvvm.view.base;

import static org.junit.Assert.assertEquals;

import android.view.View;

import io.belnetia.R;
import io.belnetia.mvvm.view.AboutFragment;
import io.belnetia.mvvm.view.ScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseStateFragmentTest {

    @Test
    public void aRetryableErrorShowsItsRetryButtonAfterOneThatWasNot() {
        ScreenHost host = ScreenHost.start(new ScreenHost.Root());
        AboutFragment screen = new AboutFragment();
        screen.show(host, true);
        // getView() below needs the fragment's view to exist, so the host is idled before any
        // state is shown.
        ScreenHost.idle(400);

        screen.showErrorState("offline", null, false, null);
        View retry = screen.getView().findViewById(R.id.easyfragment_btn_retry);
        assertEquals(View.GONE, retry.getVisibility());
        // The same retry view is checked again, so the second call must change its visibility, not
        // only the first.
        screen.showErrorState("timed out", null, true, "Retry");
        assertEquals(View.VISIBLE, retry.getVisibility());
    }
}
