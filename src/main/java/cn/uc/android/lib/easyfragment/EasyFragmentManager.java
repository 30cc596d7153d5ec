/*
 * Keeps a stack of EasyFragments inside one container view of a FragmentActivity. Each fragment is
 * also added to the support FragmentManager back stack, under a tag built from its integer index
 * in fragmentIndexes. A push adds the fragment, then in a step posted through ThreadUtil animates
 * it in and sends the hidden, resumed and shown notifications. A pop brings the top and target
 * views forward, animates, then pops the back stack to the target's tag and drops the same number
 * of indexes. While the animating flag is set, pushes and pops are ignored; between saveState and
 * runPendingActions, pushes and back-stack pops are queued instead of committed.
 */
package cn.uc.android.lib.easyfragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentActivity;

import cn.uc.android.lib.easyfragment.animation.FragmentSwitchAnimation;
import cn.uc.android.lib.easyfragment.animation.FragmentSwitchAnimation.SlideDirection;
import cn.uc.android.lib.easyfragment.animation.SimpleAnimationListener;
import cn.uc.android.lib.easyfragment.util.ThreadUtil;
import cn.uc.android.library.easylog.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class EasyFragmentManager {

    private FragmentActivity activity;
    private ViewGroup container;
    /**
     * Transparent, clickable full-size view kept just below the fragments being switched, so it
     * takes touches meant for the fragment views under it.
     */
    private View blocker;

    private FragmentAnimator transitions;
    private FragmentSwitchAnimation animator;

    /**
     * True from the start of an animated push or pop until its listener's onAnimationEnd; while
     * set, pushFragment and popFragments return at once.
     */
    private boolean animating;

    /**
     * Actions held back while deferred is set, run in order by runPendingActions.
     */
    private List<Runnable> pendingActions = new ArrayList<>();
    /**
     * Set by saveState and cleared by runPendingActions; while true, runWhenReady queues actions,
     * because committing a fragment transaction after state is saved throws IllegalStateException.
     */
    private boolean deferred;

    /**
     * Index of each stacked fragment, bottom first; index i maps to tag "_easy_fragment_" + i, a
     * push appends last+1 and pops remove from the end.
     */
    private ArrayList<Integer> fragmentIndexes = new ArrayList<>();

    EasyFragmentManager(FragmentActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        // Reuses the container id from saved state, or View.NO_ID when there is none.
        int containerId = View.NO_ID;
        if (null != savedInstanceState) {
            containerId = savedInstanceState.getInt("_easy_fragment_container_id", View.NO_ID);
        }
        transitions = new FragmentAnimator(this);
        container = transitions.createContainer(activity, containerId);
        // The container becomes the activity's whole content view, and fragments are added to it
        // by its id.
        activity.setContentView(container);
        addBlockerView();
    }

    private void addBlockerView() {
        blocker = new View(activity);
        blocker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        blocker.setBackgroundColor(Color.TRANSPARENT);
        // Being clickable lets the blocker consume taps rather than pass them to views beneath it.
        blocker.setClickable(true);
        container.addView(blocker);
    }

    public void pushFragment(final EasyFragment fragment, final boolean animated) {
        pushFragment(fragment, animated, SlideDirection.FROM_RIGHT);
    }

    /**
     * Runs now or, after saveState, when runPendingActions is called; the animating check is made
     * at call time, not when a queued action finally runs.
     */
    public void pushFragment(final EasyFragment fragment, final boolean animated, final SlideDirection direction) {
        if (animating) {
            Logger.warn("pushFragment: still animating, push action ignored");
            return;
        }

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Set before pushFragmentNow reads it to choose the animated path.
                animating = animated;
                pushFragmentNow(fragment, direction);
            }
        });
    }

    private void pushFragmentNow(final EasyFragment fragment, final SlideDirection direction) {
        //make sure the blocker view always on the top
        blocker.bringToFront();

        // One past the current top, or 0 on an empty stack, so a stack [0,1,2] gives tag
        // "_easy_fragment_3".
        final int fragmentIndex = nextFragmentIndex();
        fragmentIndexes.add(fragmentIndex);
        Logger.verbose("pushFragment: fragmentIndex=%d, %s", fragmentIndex, fragment);
        final String tag = fragmentTag(fragmentIndex);
        // The tag is both the fragment tag and the back-stack entry name that trimStack later pops
        // back to.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment, tag).addToBackStack(tag).commit();
        // Read after the new index is appended, so position size-2 is the fragment just below the
        // new one.
        final EasyFragment previous = getPreviousFragment();

        if (animating) {
            //let fragment switch done first at current tick
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (null != previous) {
                        previous.notifyHidden();
                    }

                    SimpleAnimationListener listener = new SimpleAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.verbose("pushFragment onAnimationEnd " + animating);
                            animating = false;

                            if (previous != null) {
                                previous.notifyResumed();
                            }

                            fragment.notifyShown();
                        }
                    };

                    View currentView = fragment.getView();
                    View previousView = previous != null ? previous.getView() : null;

                    // A fragment that takes over its enter animation must call listener itself, or
                    // animating stays true and every later push and pop is ignored.
                    if (fragment.interceptEnter(currentView, previousView, listener)) {
                        return;
                    }

                    // Container transitions win when enabled, then a set FragmentSwitchAnimation;
                    // with neither, ending at once still clears animating and fires the
                    // notifications.
                    if (transitions.isContainerEnabled()) {
                        transitions.startTransition(currentView, previousView, direction, listener);
                    } else if (null != animator) {
                        animator.startTransition(currentView, previousView, direction, listener);
                    } else {
                        listener.onAnimationEnd(null);
                    }
                }
            });
        } else {
            // Without animation the same notifications fire in the same order: previous hidden,
            // previous resumed, new fragment shown.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (null != previous) {
                        previous.notifyHidden();
                    }
                    if (previous != null) {
                        previous.notifyResumed();
                    }
                    fragment.notifyShown();
                }
            });
        }
    }

    public void popFragment(boolean animated) {
        popFragments(1, animated, SlideDirection.FROM_LEFT);
    }

    public void popFragments(int count, boolean animated) {
        popFragments(count, animated, SlideDirection.FROM_LEFT);
    }

    /**
     * Pops count fragments, landing on the one at position size-count-1; for stack [0,1,2,3,4] and
     * count 2 the target is position 2, tag "_easy_fragment_2", and the stack ends as [0,1,2].
     */
    public void popFragments(int count, boolean animated, SlideDirection direction) {
        if (animating) {
            Logger.warn("popFragments: still animating, pop action ignored");
            return;
        }

        int size = fragmentIndexes.size();
        Logger.verbose("popFragments: count=%d, stack=%d", count, size);

        // Out-of-range counts are dropped before the single-fragment check.
        if (count <= 0 || count > size) {
            return;
        }

        // With one fragment left, where count can only be 1, the activity is finished instead of
        // emptying the stack.
        if (size <= 1) {
            finishActivity();
            return;
        }

        // When count equals size the position is -1, so getFragmentTagAt returns null.
        final String tag = getFragmentTagAt(size - count - 1);
        final EasyFragment target = findFragment(tag);
        final EasyFragment top = getTopFragment();

        // Also skipped while the top fragment is not shown, for example before a push's
        // notifyShown has run.
        if (null == top || null == target || !top.isShown()) {
            Logger.verbose("pop action ignored: %s, %s", top, target);
            return;
        }

        Logger.verbose("popFragments: count=%d, stack=%d, %s", count, size, top);

        final View targetView = target.getView();
        final View topView = top.getView();
        // Each bringToFront puts its view above the rest, so the order leaves top over target over
        // the blocker, with older fragments under the blocker.
        blocker.bringToFront();
        targetView.bringToFront();
        topView.bringToFront();

        //start animation if needed
        animating = animated;
        if (animated) {
            // Pause notifications fire as the animation starts; destroy, stack trim and target
            // stop follow at its end.
            SimpleAnimationListener listener = new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    top.notifyPausedOnce();
                    if (target != null) {
                        target.notifyPaused();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    top.notifyDestroyed();
                    trimStack(tag, count);
                    if (target != null) {
                        target.notifyStopped();
                    }
                }
            };

            // A top view already offset right of its left edge goes straight to transition with
            // false, skipping interceptExit.
            if (transitions.isContainerEnabled() && topView.getLeft() > 0) {
                transitions.transition(topView, targetView, direction, listener, false);
            } else if (top.interceptExit(topView, targetView, listener)) {
                return;
            } else if (transitions.isContainerEnabled()) {
                transitions.transition(topView, targetView, direction, listener, true);
            } else if (null != animator) {
                animator.startPopTransition(topView, targetView, direction, listener);
            } else {
                // With no animation source, fall through to the synchronous branch below.
                animated = false;
                animating = false;
            }
        }

        // Same sequence as the listener, run at once.
        if (!animated) {
            top.notifyPausedOnce();
            top.notifyDestroyed();
            trimStack(tag, count);
            target.notifyPaused();
            target.notifyStopped();
        }
    }

    /**
     * Deferred like pushes; popBackStackImmediate(tag, 0) pops every entry above the named one and
     * keeps it, and indexes are removed only when it returns true, at most count of them.
     */
    private void trimStack(final String tag, final int count) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                boolean fragmentStillInStack = activity.getSupportFragmentManager().popBackStackImmediate(tag, 0);
                if (fragmentStillInStack) {
                    int total = count;
                    while (--total >= 0 && fragmentIndexes.size() > 0) {
                        fragmentIndexes.remove(fragmentIndexes.size() - 1);
                    }
                }
            }
        });
    }

    private void finishActivity() {
        // finishAfterTransition exists from API 21 (LOLLIPOP); older versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAfterTransition();
        } else {
            activity.finish();
        }
    }

    private int nextFragmentIndex() {
        if (fragmentIndexes.size() == 0) {
            return 0;
        }

        return fragmentIndexes.get(fragmentIndexes.size() - 1) + 1;
    }

    private String getFragmentTagAt(int index) {
        if (index >= 0 && index < fragmentIndexes.size()) {
            return fragmentTag(fragmentIndexes.get(index));
        }

        return null;
    }

    private EasyFragment findFragment(String tag) {
        return (EasyFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private EasyFragment getPreviousFragment() {
        return getFragmentAt(fragmentIndexes.size() - 2);
    }

    /**
     * Runs the action now unless deferred, else queues it for runPendingActions.
     */
    private void runWhenReady(Runnable runnable) {
        if (deferred) {
            pendingActions.add(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Positions count from the bottom at 0; an out-of-range position returns null, as does a tag
     * the FragmentManager cannot find.
     */
    public EasyFragment getFragmentAt(int index) {
        if (index >= 0 && index < fragmentIndexes.size()) {
            return findFragment(fragmentTag(fragmentIndexes.get(index)));
        }
        return null;
    }

    public EasyFragment getTopFragment() {
        if (fragmentIndexes.size() == 0) {
            return null;
        }

        return findFragment(fragmentTag(fragmentIndexes.get(fragmentIndexes.size() - 1)));
    }

    public int getStackSize() {
        return fragmentIndexes.size();
    }

    public void popTo(Class<? extends EasyFragment> clazz, boolean inclusive, boolean animated) {
        popTo(clazz, inclusive, animated, SlideDirection.FROM_LEFT);
    }

    /**
     * Searches from the top for the first fragment whose class equals clazz exactly, so subclasses
     * don't match. With 5 fragments and the match at position 3, count is 2 and positions 3 and 4
     * are popped; non-inclusive gives 1, popping only 4. A top match with inclusive false, or no
     * match, pops nothing.
     */
    public void popTo(Class<? extends EasyFragment> clazz, boolean inclusive, boolean animated, SlideDirection direction) {
        int total = fragmentIndexes.size();

        ListIterator<Integer> itr = fragmentIndexes.listIterator(fragmentIndexes.size());
        while (itr.hasPrevious()) {
            int offset = itr.previousIndex();
            EasyFragment fragment = findFragment(fragmentTag(itr.previous()));
            if (fragment != null && fragment.getClass() == clazz) {
                int count = total - offset;
                if (!inclusive) {
                    count -= 1;
                }

                if (count > 0) {
                    popFragments(count, animated, direction);
                }

                break;
            }
        }
    }

    /**
     * Same as enableTransitions without status-bar fitting.
     */
    public void configureTransitions() {
        enableTransitions(false);
    }

    /**
     * Turns on the slide transitions and the swipe-back gesture; only the first call counts.
     */
    public void enableTransitions(boolean fitStatusBar) {
        transitions.enableContainer(fitStatusBar);
    }

    /**
     * Another name for configureTransitions.
     */
    public void configureBackStack() {
        configureTransitions();
    }

    /**
     * Container duration when enabled, else the set animator's, else 0.
     */
    public int getAnimationDuration() {
        if (transitions.isContainerEnabled()) {
            return transitions.getDuration();
        }

        if (null != animator) {
            return animator.getDuration();
        }

        return 0;
    }

    /**
     * Only the container transitions take this duration; a set FragmentSwitchAnimation keeps its
     * own.
     */
    public void setAnimationDuration(int duration) {
        transitions.setDuration(duration);
    }

    /**
     * Pops with animation unless the top fragment's onBackPressed returns true. An empty stack
     * still reaches popFragment, which then returns without change.
     */
    void popIfAllowed() {
        EasyFragment top = getTopFragment();
        if (null == top || !top.onBackPressed()) {
            popFragment(true);
        }
    }

    /**
     * Also sets deferred, so later pushes and back-stack pops wait for runPendingActions.
     */
    void saveState(Bundle outState) {
        outState.putInt("_easy_fragment_container_id", container.getId());
        outState.putSerializable("_easy_fragment_id_list", fragmentIndexes);
        deferred = true;
    }

    void restoreState(Bundle savedInstanceState) {
        // Replaces the stack only when a list was saved; fragments are found again by tags rebuilt
        // from these indexes.
        ArrayList<Integer> list = (ArrayList<Integer>) savedInstanceState.getSerializable("_easy_fragment_id_list");
        if (null != list) {
            fragmentIndexes = list;
        }
    }

    void runPendingActions() {
        // Cleared before running, so any runWhenReady call made by a queued action runs at once
        // instead of adding to the list being iterated.
        deferred = false;

        if (pendingActions.size() > 0) {
            for (Runnable r : pendingActions) {
                r.run();
            }

            pendingActions.clear();
        }
    }

    /**
     * Used for pushes and pops only when container transitions are not enabled.
     */
    public void setAnimator(FragmentSwitchAnimation animator) {
        this.animator = animator;
    }

    private static String fragmentTag(int index) {
        return "_easy_fragment_" + index;
    }
}
