package cn.uc.android.lib.easyfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.d;

import cn.uc.android.lib.easyfragment.annotations.FragmentAlias;
import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.FragmentTag;
import cn.uc.android.lib.easyfragment.annotations.InsertFragmentLayout;
import cn.uc.android.lib.easyfragment.exception.EasyFragmentException;
import cn.uc.android.lib.easyfragment.util.InjectorUtil;
import cn.uc.android.lib.easyfragment.util.ThreadUtil;
import cn.uc.android.lib.easyfragment.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment base class.
 */
public abstract class EasyFragment extends d {

    private int stackLevel = 1;

    // if onShow is posted after the view is created.
    private boolean runAfterEnter;

    private List<FragmentLifecycleListener> listeners;
    private boolean entered;
    private boolean stopped;

    /**
     * Final, so subclasses supply their view through onCreateView instead.
     */
    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void a(View view, Bundle savedInstanceState) {
        // Index 0 is the concrete class; the last entry is the direct EasyFragment subclass.
        List<Class> fragmentClasses = collectFragmentClasses();
        if (fragmentClasses.size() > 1) {
            // Layouts are inserted before injection so the views they add can be bound.
            insertLayouts(fragmentClasses);
        }

        injectViews(fragmentClasses);
        // The restored case is handled in k(), so onCreated runs here only for a fresh creation.
        // onShow is posted only when runAfterEnter is set.
        if (savedInstanceState == null) {
            onCreated();
            if (runAfterEnter) {
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }
                });
            }
        }
    }

    private void injectViews(List<Class> fragmentClasses) {
        try {
            ViewFinder viewFinder = createFinder();
            // Runs from the topmost subclass down to the concrete class, so the concrete class
            // binds last. Within each class, views are bound before events.
            for (int i = fragmentClasses.size() - 1; i >= 0; i--) {
                InjectorUtil.bindViews(fragmentClasses.get(i), this, viewFinder, false);
                InjectorUtil.bindEvents(fragmentClasses.get(i), this, viewFinder, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new EasyFragmentException(ex);
        }
    }

    /**
     * 由子类覆写，用来返回Fragment对应的ContentView.
     *
     * @return 根据@FragmentLayout/@FragmentLayoutName声明创建的View。
     */
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Walks from the concrete class upward. On each class @FragmentLayout beats @FragmentTag,
        // whose tag is looked up as a layout name in the app package. The first nonzero id wins.
        Class targetClass = (Class) getClass();
        int contentViewId = 0;
        do {
            FragmentLayout contentView = (FragmentLayout) targetClass.getAnnotation(FragmentLayout.class);
            if (contentView != null) {
                contentViewId = contentView.layoutId();
            } else {
                FragmentTag layoutName = (FragmentTag) targetClass.getAnnotation(FragmentTag.class);
                if (layoutName != null) {
                    String layoutTag = layoutName.tag();
                    contentViewId = p().getIdentifier(layoutTag, "layout", m().getPackageName());
                }
            }

            if (contentViewId != 0)
                return o().getLayoutInflater().inflate(contentViewId, container, false);

            targetClass = targetClass.getSuperclass();
        } while (targetClass != EasyFragment.class);

        throw new IllegalArgumentException(
                "Must specify a layout resource with the @FragmentLayout or @FragmentLayoutName annotation on " + getClass().getName());
    }

    private void insertLayouts(List<Class> fragmentClasses) {
        // Skips the last entry, the direct EasyFragment subclass, and works down to the concrete
        // class. With [C, B, A], only B then C insert, so C can target a container that B added.
        for (int i = fragmentClasses.size() - 2; i >= 0; i--) {
            Class fragmentClass = fragmentClasses.get(i);
            int vgId = 0;
            int layoutId = 0;

            if (fragmentClass.isAnnotationPresent(InsertFragmentLayout.class)) {
                InsertFragmentLayout layout = (InsertFragmentLayout) fragmentClass.getAnnotation(InsertFragmentLayout.class);
                layoutId = layout.layoutId();
                // A parentId of 0 inserts into the fragment's root view.
                vgId = layout.parentId();

                if (layoutId == 0) {
                    throw new IllegalArgumentException("The layout name '" + layout.layoutId() + "' specified in @InsertFragmentLayout is not found.");
                }

            } else if (fragmentClass.isAnnotationPresent(FragmentAlias.class)) {
                FragmentAlias l = (FragmentAlias) fragmentClass.getAnnotation(FragmentAlias.class);

                // title names the layout and subtitle the parent id. An empty title fails; an
                // empty subtitle means the root view.
                if (l.title().length() > 0) {
                    layoutId = p().getIdentifier(l.title(), "layout", m().getPackageName());
                }

                if (layoutId == 0)
                    throw new IllegalArgumentException("The layout name '" + l.title() + "' specified in @InsertFragmentLayoutByName is not found.");

                if (l.subtitle().length() > 0) {
                    vgId = p().getIdentifier(l.subtitle(), "id", m().getPackageName());

                    if (vgId == 0)
                        throw new IllegalArgumentException("The parent '" + l.subtitle() + "' specified in @InsertFragmentLayoutByName is not found.");
                }
            } else {
                continue;
            }

            if (vgId != 0) {
                ViewGroup parent = (ViewGroup) findViewById(vgId);
                if (parent == null)
                    throw new IllegalArgumentException("The parent specified in @InsertFragmentLayout or @InsertFragmentLayoutByName is not found.");
                o().getLayoutInflater().inflate(layoutId, parent, true);
            } else {
                // Attached directly, so the root view must be a ViewGroup.
                o().getLayoutInflater().inflate(layoutId, (ViewGroup) z(), true);
            }
        }
    }

    /**
     * Never empty, since a concrete subclass always contributes at least itself.
     */
    private List<Class> collectFragmentClasses() {
        List<Class> fragmentClasses = new ArrayList<Class>();
        Class target = (Class) getClass();
        do {
            fragmentClasses.add(target);
            target = target.getSuperclass();
        } while (target != EasyFragment.class);
        return fragmentClasses;
    }

    private ViewFinder createFinder() {
        // Captured once and used to resolve id names.
        final String packageName = m().getPackageName();
        return new ViewFinder() {

            @Override
            public View findView(int resId) {
                return findViewById(resId);
            }

            @Override
            public int findId(String idName) {
                return p().getIdentifier(idName, "id", packageName);
            }
        };
    }

    /**
     * 根据控件Id找出对应的view
     *
     * @param resId 控件资源Id
     * @return View的实例
     */
    public <T extends View> T findViewById(int resId) {
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller's
        // assignment.
        return (T) z().findViewById(resId);
    }

    /**
     * 将一个Fragment添加到指定的EasyFragmentActivity中
     *
     * @param activity        要添加到的EasyFragmentActivity
     * @param addToBackStackr 是可以通过backPressed退栈
     */
    public void addTo(EasyFragmentActivity activity, boolean addToBackStackr) {
        activity.getFragmentHelper().pushFragment(EasyFragment.this, addToBackStackr);
    }

    public void enableSwipeBack(boolean animated) {
        // Does nothing unless u() returns true.
        if (!u())
            return;
        ((EasyFragmentActivity) o()).getFragmentHelper().popFragment(animated);
    }

    /**
     * 返回启动Fragment时传入的参数Bundle.
     *
     * @return Bundle
     */
    public Bundle getArgs() {
        Bundle b = i();
        // Never returns null. Do not write into the shared Bundle.EMPTY.
        if (b == null)
            b = Bundle.EMPTY;
        return b;
    }

    /**
     * add listener
     *
     * @param listener FragmentLifecycleListener
     */
    public void addListener(FragmentLifecycleListener listener) {
        if (listeners == null)
            listeners = new ArrayList<FragmentLifecycleListener>();
        // Duplicates by equals are ignored, and listeners are never removed.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Runs callback with data when the given event is dispatched to a {@link FragmentLifecycleListener}.
     */
    public <T> void runOnEvent(final int event, final T data, final ParamRunnable<T> callback) {
        // Event codes: 1 created, 2 show, 3 hidden, 4 resumed, 5 paused, 6 stopped, 7 paused once,
        // 8 destroyed, 9 attached, 10 detached. The callback runs on every matching event, not
        // just once.
        addListener(new FragmentLifecycleListener() {
            private void dispatch(int e) {
                if (event == e) {
                    callback.execute(data);
                }
            }

            @Override
            public void onFragmentCreated() {
                dispatch(1);
            }

            @Override
            public void onFragmentShow() {
                dispatch(2);
            }

            @Override
            public void onFragmentHidden() {
                dispatch(3);
            }

            @Override
            public void onFragmentResumed() {
                dispatch(4);
            }

            @Override
            public void onFragmentPaused() {
                dispatch(5);
            }

            @Override
            public void onFragmentStopped() {
                dispatch(6);
            }

            @Override
            public void onFragmentPausedOnce() {
                dispatch(7);
            }

            @Override
            public void onFragmentDestroyed() {
                dispatch(8);
            }

            @Override
            public void onFragmentAttached() {
                dispatch(9);
            }

            @Override
            public void onFragmentDetached() {
                dispatch(10);
            }
        });
    }

    /**
     * Set true to post {@link #onShow()} after the view is created.
     *
     * @param runAfterEnter if run after entered
     */
    public void setRunAfterEnter(boolean runAfterEnter) {
        this.runAfterEnter = runAfterEnter;
    }

    @Override
    public void k(Bundle savedInstanceState) {
        super.k(savedInstanceState);
        // On the restored path, onCreated runs now and onShow is always posted, regardless of
        // runAfterEnter.
        if (savedInstanceState != null) {
            onCreated();
            runIfAlive(new Runnable() {
                @Override
                public void run() {
                    onShow();
                }
            });
        }
    }

    /**
     * 获取Activity
     *
     * @return 获取Fragment所在的Activity
     */
    public EasyFragmentActivity getEasyActivity() {
        return (EasyFragmentActivity) super.o();
    }

    public void post(Runnable r) {
        ThreadUtil.schedule(r);
    }

    /**
     * Runs runnable only if the fragment is alive.
     */
    public void runIfAlive(final Runnable runnable) {
        // The u() check happens when the task runs, not when it is scheduled. Exceptions from the
        // task are swallowed.
        ThreadUtil.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    if (u()) {
                        runnable.run();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void postDelayed(Runnable r, long delayMillis) {
        ThreadUtil.scheduleDelayed(r, delayMillis);
    }

    public void onCreated() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentCreated();
        }
    }

    public void onShow() {
        // Set before notifying, so isShown() is already true inside listeners.
        entered = true;
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentShow();
        }
    }

    public void onHidden() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentHidden();
        }
    }

    public void onResumed() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentResumed();
        }
    }

    public void onPaused() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentPaused();
        }
    }

    public void onStopped() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentStopped();
        }
    }

    public void onPausedOnce() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentPausedOnce();
        }
    }

    public void onDestroyed() {
        // Set before notifying; e() relies on it so the destroy notification is not repeated.
        stopped = true;
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentDestroyed();
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentAttached();
        }
    }

    @Override
    public void b() {
        super.b();
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onFragmentDetached();
        }
    }

    @Override
    public void e() {
        // If onDestroyed has not run yet, onPausedOnce and onDestroyed are sent before super.e().
        if (!stopped) {
            onPausedOnce();
            onDestroyed();
        }
        super.e();
    }

    /**
     * @return stack level
     */
    public int getStackLevel() {
        return stackLevel;
    }

    /**
     * Return true once onShow has run.
     *
     * @return if entered
     */
    boolean isShown() {
        return entered;
    }

    public boolean isSwipeable() {
        return true;
    }

    public boolean shouldAnimate() {
        return false;
    }

    /**
     * 拦截并不执行动画
     */
    public boolean interceptEnter(View source, View dest, Animation.AnimationListener listener) {
        return false;
    }

    /**
     * 拦截并不执行动画
     */
    public boolean interceptExit(View source, View dest, Animation.AnimationListener listener) {
        return false;
    }
}
