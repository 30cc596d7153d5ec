/*
 * Hosts EasyFragment screens by owning one EasyFragmentManager, created in onCreate. Back presses,
 * instance state and the resumed-fragments callback are forwarded to it, and the transition
 * animator comes from @AnimatorBinding.
 */
package cn.uc.android.lib.easyfragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.uc.android.lib.easyfragment.annotations.AnimatorBinding;
import cn.uc.android.lib.easyfragment.exception.EasyFragmentException;

/**
 * EasyFragment的Activity, 需要使用EasyFragment的Activity需继承此类。
 */
public class EasyFragmentActivity extends AppCompatActivity {

    private EasyFragmentManager fragmentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate and before initAnimator, which hands the animator to it.
        fragmentHelper = new EasyFragmentManager(this, savedInstanceState);
        initAnimator();
    }

    /**
     * Walks from the concrete class up, stopping before EasyFragmentActivity, and the nearest
     * annotated class wins. Without any annotation setAnimator is not called. newInstance needs an
     * accessible no-argument constructor, and any failure is wrapped in EasyFragmentException.
     */
    private void initAnimator() {
        try {
            Class targetClass = getClass();
            while (targetClass != EasyFragmentActivity.class) {
                AnimatorBinding binding = (AnimatorBinding) targetClass.getAnnotation(AnimatorBinding.class);
                if (binding != null) {
                    fragmentHelper.setAnimator(binding.animatorClass().newInstance());
                    return; // 只需要在最上面设置一个即可
                }
                targetClass = targetClass.getSuperclass();
            }
        } catch (Exception ex) {
            throw new EasyFragmentException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the manager alone decides what a back press does.
        fragmentHelper.popIfAllowed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super, so the manager writes its entries into the same Bundle the activity
        // saved.
        fragmentHelper.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fragmentHelper.restoreState(savedInstanceState);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        fragmentHelper.runPendingActions();
    }

    /**
     * 获取Activity对应的FragmentManager。
     *
     * @return FragmentHelper
     */
    public EasyFragmentManager getFragmentHelper() {
        return fragmentHelper;
    }

}
