/*
 * Shows the network acceleration panel and checks that, even though its binding throws, it has
 * already registered on the default EventBus and built a toolbar menu with exactly one item.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.appcompat.widget.Toolbar;

import io.belnetia.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAccelerationFragmentTest {

    @Test
    public void thePanelStopsAtItsHiddenBindingKeys() {
        ScreenHost host = ScreenHost.start(new ScreenHost.Root());
        NetworkAccelerationFragment panel = new NetworkAccelerationFragment();
        try {
            panel.show(host, true);
            ScreenHost.idle(400);
            // Reached only if showing and idling throw nothing; the panel is expected to fail with
            // the ClassCastException caught below.
            fail();
        } catch (ClassCastException e) {
            // the remaining data, its percentage and the proxy state are bound under one key (""), so the state
            // callback, bound last, gets the remaining data's text
        }
        assertTrue(EventBus.getDefault().isRegistered(panel));
        Toolbar toolbar = panel.getView().findViewById(R.id.tb_toolbar);
        assertEquals(1, toolbar.getMenu().size());
        // The default bus is process-wide, so the panel is unregistered here rather than left
        // subscribed after the test.
        EventBus.getDefault().unregister(panel);
    }
}
