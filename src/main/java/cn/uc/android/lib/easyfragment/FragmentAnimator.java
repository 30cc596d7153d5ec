/*
 * Runs the slide animations for fragment transitions and the swipe-back gesture inside a container
 * it creates. createContainer makes and stores a SwipeLayout, and enableContainer adds the
 * gradient shadow view that startTransition, transition and the gesture all move, so both must run
 * before any of them. Every animation goes through translateWithCache, which clears the view's
 * margins and starts a horizontal TranslateAnimation, optionally reused from a cache keyed by its
 * parameters. SwipeLayout asks the manager for the stack size, the top fragment and fragments by
 * index, moves views by margins while dragging, and on release either pops through the manager or
 * animates back.
 */
package cn.uc.android.lib.easyfragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import cn.uc.android.lib.easyfragment.animation.FragmentSwitchAnimation.SlideDirection;
import cn.uc.android.lib.easyfragment.animation.SimpleAnimationListener;
import cn.uc.android.lib.easyfragment.util.IdGenerator;

class FragmentAnimator {

    /**
     * The last container made by createContainer; all animations use its shadow and width.
     */
    private SwipeLayout container;
    private EasyFragmentManager manager;
    /**
     * Keyed by start and end types and factors; a reused animation is cancelled, reset and given
     * the current listener before it starts.
     */
    private Map<String, Animation> animationCache = new HashMap<>();
    /**
     * Only set and read through setDuration and getDuration; createTranslation takes its duration
     * from the manager.
     */
    private int duration = 500;

    FragmentAnimator(EasyFragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Both views end at rest. With FROM_RIGHT, the entering view comes in from one parent width to
     * the right while the covered view drifts half a width left. Otherwise the entering view comes in
     * from the left and the covered view returns from half a width left. Only the entering view's
     * animation gets listener, so that animation signals the end.
     */
    void startTransition(View entering, View covered, SlideDirection direction, Animation.AnimationListener listener) {
        slideOut(direction);
        if (direction == SlideDirection.FROM_RIGHT) {
            if (covered != null) {
                translateWithCache(covered, Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, -0.5f, true, null);
            }

            translateWithCache(entering, Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, true, listener);
        } else {
            if (covered != null) {
                translateWithCache(covered, Animation.RELATIVE_TO_PARENT, -0.5f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, true, null);
            }

            translateWithCache(entering, Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, true, listener);
        }
    }

    /**
     * Animates a pop. With FROM_LEFT, the leaving view slides from its current left to one parent
     * width right behind the moving shadow, while the revealed view slides to 0. Otherwise the
     * leaving view slides out one width to the left and the revealed view comes in from half a
     * width right, with no shadow.
     */
    void transition(View leaving, View revealed, SlideDirection direction, Animation.AnimationListener listener, boolean cache) {
        // Starts from the leaving view's current left, so finishing a partial swipe continues from
        // the dragged position.
        int offset = leaving.getLeft();

        if (direction == SlideDirection.FROM_LEFT) {
            slideIn(offset, direction);
            translateWithCache(leaving, Animation.ABSOLUTE, offset,
                    Animation.RELATIVE_TO_PARENT, 1.0f, cache, listener);

            if (revealed != null) {
                // A negative left is where a drag left the view, for example -440, and is kept as
                // the starting point.
                int left = revealed.getLeft();

                // A revealed view at or right of 0 starts half a container width to the left; for
                // example, width 1080 gives -540.
                if (left >= 0) {
                    left = -container.getWidth() / 2;
                }

                translateWithCache(revealed, Animation.ABSOLUTE, left,
                        Animation.RELATIVE_TO_PARENT, 0.0f, cache, null);
            }
        } else {
            translateWithCache(leaving, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, -1.0f, cache, listener);

            if (revealed != null) {
                translateWithCache(revealed, Animation.RELATIVE_TO_PARENT, 0.5f,
                        Animation.RELATIVE_TO_PARENT, 0.0f, cache, null);
            }
        }
    }

    private void translate(View view, int fromType, float fromFactor, int toType, float toFactor, Animation.AnimationListener listener) {
        translateWithCache(view, fromType, fromFactor, toType, toFactor, false, listener);
    }

    private void translateWithCache(View view, int fromType, float fromFactor, int toType, float toFactor, boolean cache, Animation.AnimationListener listener) {
        // Margins are zeroed first because a drag positions views with margins; the animation then
        // carries the view from the given start to its laid-out place.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        view.requestLayout();

        Animation animation = null;

        if (cache) {
            // RELATIVE_TO_PARENT is 2, so the entering view under FROM_RIGHT gets the key
            // "2-1.0,2-0.0". ABSOLUTE offsets are part of the key, so each distinct pixel offset
            // adds its own entry.
            String key = fromType + "-" + fromFactor + "," + toType + "-" + toFactor;
            animation = animationCache.get(key);

            if (animation == null) {
                animation = createTranslation(fromType, fromFactor, toType, toFactor, listener);
                animationCache.put(key, animation);
            }
        }

        if (animation == null) {
            animation = createTranslation(fromType, fromFactor, toType, toFactor, listener);
        } else {
            // A cached animation may still be running; cancel and reset make it start again from
            // the beginning.
            animation.cancel();
            animation.reset();
        }

        // Set again because a cached animation keeps whatever listener it was last given.
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    private Animation createTranslation(int fromType, float fromFactor, int toType, float toFactor, Animation.AnimationListener listener) {
        // Only X moves, while Y stays at 0 relative to the view; the decelerate interpolator slows
        // the motion toward its end.
        Animation animation = new TranslateAnimation(fromType, fromFactor, toType, toFactor, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(manager.getAnimationDuration());
        animation.setInterpolator(new DecelerateInterpolator(1.5f));
        animation.setAnimationListener(listener);
        return animation;
    }

    private void slideIn(int offset, SlideDirection direction) {
        container.shadow.setVisibility(View.VISIBLE);
        container.shadow.bringToFront();
        SimpleAnimationListener end = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.shadow.setVisibility(View.INVISIBLE);
            }
        };

        if (direction == SlideDirection.FROM_LEFT) {
            // Example: a leaving left of 300 and a shadow width of 60 start the shadow at 240,
            // just left of the leaving view's edge, and it then moves one parent width right.
            translate(container.shadow, Animation.ABSOLUTE, offset
                    - container.shadow.getWidth(), Animation.RELATIVE_TO_PARENT, 1.0f, end);
        } else {
            // Here the shadow moves from one parent width right to minus the container width,
            // sweeping across the whole container.
            translate(container.shadow, Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.ABSOLUTE, -container.getWidth(), end);
        }
    }

    private void slideOut(SlideDirection direction) {
        container.shadow.setVisibility(View.VISIBLE);
        container.shadow.bringToFront();
        SimpleAnimationListener end = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.shadow.setVisibility(View.INVISIBLE);
            }
        };
        // FROM_RIGHT starts the shadow at the right edge, container width minus its own width, and
        // ends it one shadow width left of 0, just off screen; the other direction is the reverse.
        if (direction == SlideDirection.FROM_RIGHT) {
            translateWithCache(container.shadow, Animation.ABSOLUTE, container.getWidth()
                    - container.shadow.getWidth(), Animation.RELATIVE_TO_SELF, -1.0f, true, end);
        } else {
            translateWithCache(container.shadow, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.ABSOLUTE, container.getWidth()
                            - container.shadow.getWidth(), true, end);
        }
    }

    SwipeLayout createContainer(Context context, int containerId) {
        container = new SwipeLayout(context);
        // View.NO_ID means no id was given, so a generated one is used.
        if (containerId == View.NO_ID) {
            container.setId(IdGenerator.generate());
        } else {
            container.setId(containerId);
        }

        return container;
    }

    /**
     * Does nothing until createContainer has run.
     */
    void enableContainer(boolean fitStatusBar) {
        if (container != null)
            container.enable(fitStatusBar);
    }

    boolean isContainerEnabled() {
        return container != null && container.enabled;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * FrameLayout that holds the fragment views plus the shadow and turns a rightward drag from
     * the left edge into a pop.
     */
    class SwipeLayout extends FrameLayout {

        /**
         * Null until enable() runs; every animation and the gesture dereference it.
         */
        private ShadowView shadow;
        private float touchSlop;
        private float dragEdgeWidth;
        /**
         * A release with the current view's left beyond this distance pops; a smaller positive
         * offset animates back.
         */
        private int popDistance;

        private ViewGroup.MarginLayoutParams shadowParams;
        /**
         * Layout params of the revealed and top views during a drag; changing their margins and
         * requesting layout moves the views.
         */
        private ViewGroup.MarginLayoutParams previousParams;
        private ViewGroup.MarginLayoutParams currentParams;

        private View previousView;
        private View currentView;

        private boolean enabled;
        private boolean dragging;
        /**
         * Raw x of the down event, moved to the drag's start point once a drag begins.
         */
        private int downX;
        private boolean fitStatusBar;

        public SwipeLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Example: at density 3 the drag edge is 240 px and the pop distance is 150 px.
            dragEdgeWidth = (int) (80 * getResources().getDisplayMetrics().density);
            popDistance = (int) (50 * getResources().getDisplayMetrics().density);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
            // super is not called; each child receives the same insets, and the original object is
            // returned.
            if (insets != null) {
                if (fitStatusBar && shadow != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shadow.getLayoutParams();
                    // With fitStatusBar, the shadow's top margin follows the status bar inset so
                    // it starts below that bar.
                    if (params.topMargin != insets.getSystemWindowInsetTop()) {
                        params.topMargin = insets.getSystemWindowInsetTop();
                    }
                }

                int childCount = getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View child = getChildAt(i);
                    child.dispatchApplyWindowInsets(insets);
                }
            }

            return insets;
        }

        public void enable(boolean fitStatusBar) {
            // Only the first call records fitStatusBar and adds the shadow; later calls change
            // nothing.
            if (!enabled) {
                enabled = true;
                this.fitStatusBar = fitStatusBar;
                shadow = new ShadowView(getContext());
                // The shadow is 20 dp wide and full height, and stays hidden until a transition or
                // drag shows it.
                addView(shadow, new ViewGroup.MarginLayoutParams((int) (20 * getResources().getDisplayMetrics().density), LayoutParams.MATCH_PARENT));
                shadow.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {

            if (!enabled) {
                return super.onInterceptTouchEvent(event);
            }

            // Swiping back needs at least two fragments in the stack.
            int fragmentCount = manager.getStackSize();
            if (fragmentCount < 2) {
                return super.onInterceptTouchEvent(event);
            }

            EasyFragment f = manager.getTopFragment();

            if (f == null || !f.isSwipeable()) {
                return super.onInterceptTouchEvent(event);
            }

            // Raw screen x keeps the measured position from shifting as the views under the finger
            // move.
            int x = (int) event.getRawX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts only when the top view is not animating, the touch went down
                    // within dragEdgeWidth of the left edge, and the finger moved right by more
                    // than the touch slop. Returning true sends the rest of the gesture to
                    // onTouchEvent.
                    if (!dragging && f.getView() != null && f.getView().getAnimation() == null) {
                        if (downX <= dragEdgeWidth && x - downX > touchSlop) {
                            dragging = true;
                            currentView = f.getView();

                            // 向右侧滑动
                            int index = (fragmentCount - f.getStackLevel() - 1);
                            if (index >= 0) {
                                previousView = manager.getFragmentAt(index).getView();
                                previousView.setVisibility(View.VISIBLE);
                                previousParams = (ViewGroup.MarginLayoutParams) previousView.getLayoutParams();
                            }

                            currentParams = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
                            shadowParams = (ViewGroup.MarginLayoutParams) shadow.getLayoutParams();

                            // Resetting downX makes the drag start from zero, so the views do not
                            // jump by the touch slop.
                            downX = x;
                            shadow.bringToFront();

                            // Deferred with post so the shadow is placed one shadow width left of
                            // the screen before it becomes visible.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    shadowParams.leftMargin = -shadow.getWidth();
                                    shadow.setVisibility(View.VISIBLE);
                                    shadow.requestLayout();
                                }
                            });
                            return true;
                        }
                    }
                    break;
            }

            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!enabled) {
                return super.onTouchEvent(event);
            }

            int x = (int) event.getRawX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // Dragging back left of the start point holds everything at offset 0.
                        int diff = x - downX;
                        if (diff < 0) {
                            diff = 0;
                        }

                        if (previousView != null) {
                            // Example: width 1080 and diff 200 give the revealed view a left
                            // margin of -(540 - 100) = -440, the top view 200, and the shadow 200
                            // minus its width. The revealed view moves at half the finger's speed
                            // from -540 toward 0, and the equal and opposite right margins keep
                            // each view's width.
                            previousParams.leftMargin = -(int) (0.5f * getWidth() - 0.5f
                                    * diff);
                            previousParams.rightMargin = -previousParams.leftMargin;
                        }

                        if (currentView != null) {
                            currentParams.leftMargin = diff;
                            currentParams.rightMargin = -currentParams.leftMargin;

                            shadowParams.leftMargin = currentParams.leftMargin - shadow.getWidth();
                        }
                        container.requestLayout();

                        return true;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;

                        // The decision uses the top view's left after the last layout, which is
                        // the last dragged offset.
                        int offset = currentView.getLeft();
                        // 超过popDistance, pop
                        if (offset > popDistance) {
                            EasyFragment f = manager.getTopFragment();
                            if (f != null) {
                                // Pops stackLevel fragments, so a fragment at level 1 pops only
                                // itself.
                                manager.popFragments(f.getStackLevel(), true);
                            }
                        } else if (offset > 0) { // 取消交互
                            animateBack();
                        } else {
                            // With no movement, the revealed view's margins go back to 0 and the
                            // shadow is hidden without animation.
                            if (previousView != null) {
                                previousParams.leftMargin = 0;
                                previousParams.rightMargin = 0;
                                container.requestLayout();
                            }

                            shadow.setVisibility(View.INVISIBLE);
                        }

                        return true;
                    }
                    break;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Start points are read with getLeft before translate zeroes the margins, so each view
         * animates from its dragged position: the revealed view back to half a width left, the top
         * view to 0, and the shadow to just off the left edge before it is hidden.
         */
        private void animateBack() {
            if (previousView != null) {
                translate(previousView, Animation.ABSOLUTE,
                        previousView.getLeft(), Animation.RELATIVE_TO_PARENT, -0.5f, null);
            }

            translate(currentView, Animation.ABSOLUTE, currentView
                    .getLeft(), Animation.RELATIVE_TO_PARENT, 0f, null);

            translate(shadow, Animation.ABSOLUTE, shadow.getLeft(),
                    Animation.ABSOLUTE, -shadow.getWidth(), new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shadow.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    /**
     * Draws a left-to-right gradient from transparent to the given color; setBackground is used on
     * API 16 and later, and setBackgroundDrawable before that.
     */
    private class ShadowView extends View {
        public ShadowView(Context context) {
            super(context);
            applyGradient();
        }

        private void applyGradient() {
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { Color.TRANSPARENT, 0x15000000 });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                setBackground(gd);
            else
                setBackgroundDrawable(gd);
        }
    }
}
