package io.belnetia.mvvm.view;

import android.os.Looper;

import java.time.Duration;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.EasyFragmentActivity;
import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import io.belnetia.R;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** The activity the screens are pushed on, set up as MainActivity sets up its fragment stack. */
public class ScreenHost extends EasyFragmentActivity {

    /** A root page for screens that another screen pushes. */
    @FragmentContainer(containerId = R.layout.layout_progress_bar)
    public static class Root extends EasyFragment {
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentHelper().configureTransitions();
        getFragmentHelper().configureBackStack();
        getFragmentHelper().setAnimationDuration(350);
    }

    public static ScreenHost start(EasyFragment root) {
        ScreenHost host = Robolectric.buildActivity(ScreenHost.class).setup().get();
        root.addTo(host, false);
        idle(400);
        return host;
    }

    /** Runs the main looper frame by frame past the fragment animations. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    public EasyFragment top() {
        return getFragmentHelper().getTopFragment();
    }
}
