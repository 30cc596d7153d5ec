/*
 * Exercises the fragment stack end to end in Robolectric. Pages declared by annotations are pushed
 * onto a host activity, popped by back press, count and class, kept across activity recreation,
 * and slid and swiped back. Every page's constructor makes it append "<class>.<event>" to the
 * shared events list, so assertions compare the exact order of lifecycle notifications. The idle
 * helper advances the main looper in 16 ms frames, which matters once the Choreographer is paused
 * for the animated test.
 */
package cn.uc.android.lib.easyfragment;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import io.belnetia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EasyFragmentTest {

    public static class HostActivity extends EasyFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is set before super.onCreate so it is in place when the activity
            // builds its views.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Static so page constructors can reach it; setUp clears it before each test, so no test's
     * events leak into the next.
     */
    static final List<String> events = new ArrayList<>();

    /** A page as the app's BaseStateFragment declares it: the base layout at the root. */
    @FragmentContainer(containerId = R.layout.easyfragment_page_base)
    public abstract static class BasePage extends EasyFragment {
        /**
         * Indexed by event code; index 0 is unused because the registered codes start at 1.
         */
        private static final String[] EVENTS = {"", "created", "shown", "hidden", "resumed", "paused",
                "stopped", "pausedOnce", "destroyed"};

        @ViewIdBinding(viewId = R.id.easyfragment_layout_content_container)
        View contentView;

        public BasePage() {
            for (int event = 1; event < EVENTS.length; event++) {
                // The code goes in both as the event and as the value handed to the callback,
                // which uses it to look up the name; getClass is the runtime class, so an Other
                // records "Other.shown", not "Page.shown".
                runOnEvent(event, event, e -> events.add(getClass().getSimpleName() + "." + EVENTS[e]));
            }
        }
    }

    @FragmentLayout(layoutId = R.layout.fragment_about, parentId = R.id.easyfragment_layout_content_container)
    public static class Page extends BasePage {
        @ViewIdBinding(viewId = R.id.tv_version)
        TextView version;
    }

    /**
     * Differs from Page only in its class name, which lets assertions and popTo tell the two
     * apart.
     */
    public static class Other extends Page {
    }

    private ActivityController<HostActivity> controller;
    private HostActivity activity;

    @Before
    public void setUp() {
        events.clear();
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
    }

    private EasyFragmentManager manager() {
        return activity.getFragmentHelper();
    }

    /** Advances the clock frame by frame, so a paused Choreographer draws each frame of a slide. */
    public static void idle(long millis) {
        // Rounds up to whole 16 ms frames: idle(20) runs two frames (32 ms), idle(1) one frame,
        // and idle(400) twenty-five.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void push(EasyFragment fragment, boolean animated) {
        fragment.addTo(activity, animated);
        idle(20);
    }

    @Test
    public void pushBuildsTheViewFromTheAnnotationsAndNotifiesInOrder() {
        Page first = new Page();
        push(first, false);
        Other second = new Other();
        // Pushed through show instead of addTo, with a one-frame idle, and expected to stack the
        // same way.
        second.show(activity, false);
        idle(1);

        assertSame(second, manager().getTopFragment());
        assertEquals(2, manager().getStackSize());
        assertEquals(R.id.easyfragment_layout_content_container, second.contentView.getId());
        // tv_version sits two levels below the bound content container, so the layout was inflated
        // inside the container named by parentId.
        assertSame(second.contentView, second.version.getParent().getParent());
        assertNotNull(second.findView(R.id.easyfragment_stub_error_layout));
        // The second page is created before the first is hidden, and the first's resumed event
        // comes before the second's shown.
        assertEquals("[Page.created, Page.shown, Other.created, Page.hidden, Page.resumed, Other.shown]",
                events.toString());
    }

    @Test
    public void popsByBackPressCountAndClassThenFinishesAndSurvivesRecreation() {
        push(new Page(), false);
        for (int i = 0; i < 4; i++) {
            push(new Other(), false);
        }
        // Clears the push history so that only the back press's events are compared.
        events.clear();
        // Event code 10 is registered on the top page only; the expected list places "detached"
        // right after the popped page's destroyed event.
        manager().getTopFragment().runOnEvent(10, "detached", events::add);
        activity.onBackPressed();
        idle(1);
        // Five pages were pushed and one was popped by back press, which leaves four.
        assertEquals(4, manager().getStackSize());
        assertEquals("[Other.pausedOnce, Other.destroyed, detached, Other.paused, Other.stopped]", events.toString());

        manager().popFragments(2, false);
        idle(1);
        assertEquals(2, manager().getStackSize());

        controller.recreate();
        // After recreate, controller.get returns the new activity instance, and the two-page stack
        // with an Other on top must still be there.
        activity = controller.get();
        idle(1);
        assertEquals(2, manager().getStackSize());
        assertTrue(manager().getTopFragment() instanceof Other);

        manager().popTo(Page.class, false, false);
        idle(1);
        assertEquals(1, manager().getStackSize());
        assertEquals(Page.class, manager().getTopFragment().getClass());

        // With only one page left, back press finishes the activity instead of popping.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popToSkipsAFragmentWhoseAddIsStillPending() {
        push(new Page(), false);
        // Added without idling, so its add is still pending when popTo runs; that page must
        // survive, giving two pages.
        new Other().addTo(activity, false);
        manager().popTo(Page.class, false, false);
        idle(1);
        assertEquals(2, manager().getStackSize());
    }

    @Test
    public void slidesAndSwipesBackOnceEnabled() {
        // With the Choreographer paused, frames are drawn only as idle advances the clock, so the
        // slide moves in 16 ms steps.
        ShadowChoreographer.setPaused(true);
        manager().configureTransitions();
        manager().configureBackStack();
        manager().setAnimationDuration(350);
        push(new Page(), false);
        Other top = new Other();
        push(top, true);
        assertNotNull(top.getView().getAnimation());
        push(new Other(), true);
        // This push comes 32 ms into a 350 ms slide and is dropped.
        assertEquals("a push during the slide is dropped", 2, manager().getStackSize());
        // 400 ms is past the 350 ms duration, so the next push is accepted.
        idle(400);
        push(new Other(), true);
        idle(400);
        assertEquals(3, manager().getStackSize());

        ViewGroup container = (ViewGroup) top.getView().getParent();
        long t = SystemClock.uptimeMillis();
        // A swipe from near the left edge: down at x 5, then moves to 40 and 200 at the same y.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 100, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 100, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 100, 0));
        idle(20);
        // 160 is 200 minus 40, so the page follows the finger from the first move's x, not from
        // the down at 5.
        assertEquals("the top page follows the finger", 160, manager().getTopFragment().getView().getLeft());
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 100, 0));
        idle(400);
        // Releasing pops the third page and leaves top, the page below it, on top again.
        assertEquals(2, manager().getStackSize());
        assertSame(top, manager().getTopFragment());
    }
}
