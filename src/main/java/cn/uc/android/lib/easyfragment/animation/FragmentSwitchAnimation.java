/*
 * Base class for the view animations that run when a fragment is pushed or popped. startTransition
 * runs on a push and startPopTransition on a pop. SlideDirection picks the side the views slide
 * from.
 */
package cn.uc.android.lib.easyfragment.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Push and pop animation named by {@code @AnimatorBinding}; created through its public no-argument
 * constructor. Each transition must end by calling the listener's onAnimationEnd, or the manager keeps
 * ignoring pushes and pops.
 */
public abstract class FragmentSwitchAnimation {

    /**
     * Both transition methods receive this, so one subclass can run its slide mirrored.
     */
    public enum SlideDirection {
        FROM_RIGHT, FROM_LEFT
    }

    /**
     * @param entering the pushed fragment's view
     * @param covered  the view it covers, or null on the first push
     */
    public abstract void startTransition(View entering, View covered, SlideDirection direction, Animation.AnimationListener listener);

    /**
     * @param leaving  the popped fragment's view
     * @param revealed the view that becomes the top
     */
    public abstract void startPopTransition(View leaving, View revealed, SlideDirection direction, Animation.AnimationListener listener);

    public abstract int getDuration();
}
