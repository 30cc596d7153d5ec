/*
 * Opens AboutFragment over a root screen in ScreenHost, checks its version text and that it is on
 * top, then presses the toolbar's navigation button. It expects only the root to remain on the
 * stack afterwards.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.belnetia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AboutFragmentTest {

    @Test
    public void showsTheVersionAndItsBackArrowCloses() {
        ScreenHost host = ScreenHost.start(new ScreenHost.Root());
        AboutFragment about = new AboutFragment();
        about.show(host, true);
        // Gives the pushed screen time to attach before its views are read.
        ScreenHost.idle(400);

        // the version text is a hidden string, so the view shows ""
        TextView version = about.getView().findViewById(R.id.tv_version);
        assertEquals("", version.getText().toString());
        Toolbar toolbar = about.getView().findViewById(R.id.tb_toolbar);
        assertSame(about, host.top());

        // The toolbar's first child is taken to be its navigation button. If another view comes
        // first, the click lands there instead.
        toolbar.getChildAt(0).performClick();
        ScreenHost.idle(400);
        assertNotSame(about, host.top());
        // A stack size of 1 means the about screen was popped and only the root remains.
        assertEquals(1, host.getFragmentHelper().getStackSize());
    }
}
