/*
 * Animation.AnimationListener with empty start and repeat callbacks, so subclasses need only
 * implement onAnimationEnd.
 */
package cn.uc.android.lib.easyfragment.animation;

import android.view.animation.Animation;

public abstract class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
