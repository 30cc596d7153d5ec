/*
 * Base fragment that builds its view from class annotations and reports lifecycle events to
 * registered listeners. onCreateView picks the root layout by walking from the concrete class
 * toward EasyFragment. onViewCreated then collects the same class chain, inflates the extra
 * layouts declared with @FragmentLayout or @FragmentAlias into that root, and binds views and
 * events class by class through InjectorUtil, using a ViewFinder over the root. Lifecycle
 * callbacks and the public notify methods fan out to the listener list, while the entered and
 * destroyed flags record what has already been sent. Showing and closing go through the host
 * EasyFragmentActivity's manager.
 */
package cn.uc.android.lib.easyfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import cn.uc.android.lib.easyfragment.annotations.FragmentAlias;
import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.FragmentTag;
import cn.uc.android.lib.easyfragment.exception.EasyFragmentException;
import cn.uc.android.lib.easyfragment.util.InjectorUtil;
import cn.uc.android.lib.easyfragment.util.ThreadUtil;
import cn.uc.android.lib.easyfragment.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment base class.
 */
public abstract class EasyFragment extends Fragment {

    /**
     * Depth of this fragment in the stack, 1 by default. SwipeLayout uses it to pick the fragment
     * a swipe reveals and as the count passed to popFragments.
     */
    private int stackLevel = 1;

    // if notifyShown is posted after the view is created.
    private boolean runAfterEnter;

    /**
     * Created lazily by addListener. Every notify method and onAttach/onDetach iterate it in
     * registration order and do nothing while it is null.
     */
    private List<FragmentLifecycleListener> listeners;
    /**
     * Set by notifyShown and read by isShown.
     */
    private boolean entered;
    /**
     * Set by notifyDestroyed, so onDestroyView sends the destroy notifications only if they have
     * not gone out yet.
     */
    private boolean destroyed;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Concrete class first, the class directly extending EasyFragment last; for C extends B
        // extends EasyFragment the list is [C, B].
        List<Class> fragmentClasses = collectFragmentClasses();
        // With one class there is only the root layout from onCreateView, so there is nothing to
        // insert.
        if (fragmentClasses.size() > 1) {
            insertLayouts(fragmentClasses);
        }

        // Runs after insertLayouts so that views from inserted layouts can be bound as well.
        injectViews(fragmentClasses);
        // The restored case is handled in onActivityCreated(), so notifyCreated runs here only for a
        // fresh creation. notifyShown is posted only when runAfterEnter is set.
        if (savedInstanceState == null) {
            notifyCreated();
            if (runAfterEnter) {
                runIfAlive(new Runnable() {
                    @Override
                    public void run() {
                        notifyShown();
                    }
                });
            }
        }
    }

    /**
     * Walks the list backwards, so ancestors are bound before subclasses: for [C, B], B's views
     * and events are bound before C's. Any failure is printed and rethrown wrapped in
     * EasyFragmentException, which aborts onViewCreated before the listeners are notified.
     */
    private void injectViews(List<Class> fragmentClasses) {
        try {
            ViewFinder viewFinder = createFinder();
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
     * @return 根据@FragmentContainer/@FragmentTag声明创建的View。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Walks from the concrete class upward. On each class @FragmentContainer beats @FragmentTag,
        // whose tag is looked up as a layout name in the app package. The first nonzero id wins.
        Class targetClass = getClass();
        // Zero means not found yet. getIdentifier also returns 0 for an unknown name, so an
        // unresolved @FragmentTag falls through to the superclass.
        int contentViewId = 0;
        do {
            FragmentContainer contentView = (FragmentContainer) targetClass.getAnnotation(FragmentContainer.class);
            if (contentView != null) {
                contentViewId = contentView.containerId();
            } else {
                FragmentTag layoutName = (FragmentTag) targetClass.getAnnotation(FragmentTag.class);
                if (layoutName != null) {
                    String layoutTag = layoutName.tag();
                    contentViewId = getResources().getIdentifier(layoutTag, "layout", getContext().getPackageName());
                }
            }

            // attachToRoot is false because the fragment framework attaches the returned view to
            // the container itself.
            if (contentViewId != 0)
                return getActivity().getLayoutInflater().inflate(contentViewId, container, false);

            targetClass = targetClass.getSuperclass();
        } while (targetClass != EasyFragment.class);

        // Reached when no class between the concrete class and EasyFragment yields a nonzero
        // layout id.
        throw new IllegalArgumentException(
                "Must specify a layout resource with the @FragmentContainer or @FragmentTag annotation on " + getClass().getName());
    }

    /**
     * Skips the last list entry and walks the rest backwards, so ancestors insert before
     * subclasses, and a subclass's parent id can name a view that an ancestor's layout added. For
     * [C, B, A], B is processed and then C. It must run after the root exists, because the parent
     * lookup and getView() both use it.
     */
    private void insertLayouts(List<Class> fragmentClasses) {
        for (int i = fragmentClasses.size() - 2; i >= 0; i--) {
            Class fragmentClass = fragmentClasses.get(i);
            int parentId = 0;
            int layoutId = 0;

            // On one class @FragmentLayout takes precedence over @FragmentAlias; a class with
            // neither is skipped by the continue below.
            if (fragmentClass.isAnnotationPresent(FragmentLayout.class)) {
                FragmentLayout layout = (FragmentLayout) fragmentClass.getAnnotation(FragmentLayout.class);
                layoutId = layout.layoutId();
                parentId = layout.parentId();

                if (layoutId == 0) {
                    throw new IllegalArgumentException("The layout name '" + layout.layoutId() + "' specified in @FragmentLayout is not found.");
                }

            } else if (fragmentClass.isAnnotationPresent(FragmentAlias.class)) {
                FragmentAlias alias = (FragmentAlias) fragmentClass.getAnnotation(FragmentAlias.class);

                if (alias.title().length() > 0) {
                    // The alias title is a layout resource name and the subtitle an id name, both
                    // resolved in the app package; an empty subtitle leaves parentId 0.
                    layoutId = getResources().getIdentifier(alias.title(), "layout", getContext().getPackageName());
                }

                if (layoutId == 0)
                    throw new IllegalArgumentException("The layout name '" + alias.title() + "' specified in @FragmentAlias is not found.");

                if (alias.subtitle().length() > 0) {
                    parentId = getResources().getIdentifier(alias.subtitle(), "id", getContext().getPackageName());

                    if (parentId == 0)
                        throw new IllegalArgumentException("The parent '" + alias.subtitle() + "' specified in @FragmentAlias is not found.");
                }
            } else {
                continue;
            }

            // With a parent id, the layout is appended inside that ViewGroup, found under this
            // fragment's root. Otherwise it is appended to the root view itself, which must then
            // be a ViewGroup for the cast below.
            if (parentId != 0) {
                ViewGroup parent = (ViewGroup) findViewById(parentId);
                if (parent == null)
                    throw new IllegalArgumentException("The parent specified in @FragmentLayout or @FragmentAlias is not found.");
                getActivity().getLayoutInflater().inflate(layoutId, parent, true);
            } else {
                getActivity().getLayoutInflater().inflate(layoutId, (ViewGroup) getView(), true);
            }
        }
    }

    private List<Class> collectFragmentClasses() {
        List<Class> fragmentClasses = new ArrayList<Class>();
        Class target = getClass();
        // The do-while adds getClass() before the first check, so a direct subclass of
        // EasyFragment yields exactly one entry.
        do {
            fragmentClasses.add(target);
            target = target.getSuperclass();
        } while (target != EasyFragment.class);
        return fragmentClasses;
    }

    /**
     * The package name is read once, when the finder is made. findView searches this fragment's
     * root view, and findId turns an id name into an id, 0 when the name is unknown.
     */
    private ViewFinder createFinder() {
        final String packageName = getContext().getPackageName();
        return new ViewFinder() {

            @Override
            public View findView(int resId) {
                return findViewById(resId);
            }

            @Override
            public int findId(String idName) {
                return getResources().getIdentifier(idName, "id", packageName);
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
        // Only valid while the fragment has a view, between onCreateView and onDestroyView;
        // getView() is null otherwise. The cast is unchecked, so a wrong T fails with
        // ClassCastException where the result is assigned.
        return (T) getView().findViewById(resId);
    }

    public <T extends View> T findView(int resId) {
        return findViewById(resId);
    }

    /**
     * 将一个Fragment添加到指定的EasyFragmentActivity中
     *
     * @param activity        要添加到的EasyFragmentActivity
     * @param animated        是否以转场动画切换
     */
    public void addTo(EasyFragmentActivity activity, boolean animated) {
        // Pushing is handled entirely by the activity's EasyFragmentManager.
        activity.getFragmentHelper().pushFragment(this, animated);
    }

    public void show(EasyFragmentActivity activity, boolean animated) {
        addTo(activity, animated);
    }

    /**
     * The cast assumes the host is an EasyFragmentActivity; the pop itself is done by its manager.
     */
    public void finish(boolean animated) {
        // Does nothing unless isAdded() returns true.
        if (!isAdded())
            return;
        ((EasyFragmentActivity) getActivity()).getFragmentHelper().popFragment(animated);
    }

    /**
     * 返回启动Fragment时传入的参数Bundle.
     *
     * @return Bundle
     */
    public Bundle getArgs() {
        Bundle args = getArguments();
        // Never returns null. Without arguments the shared Bundle.EMPTY comes back, so callers
        // should only read from the result.
        if (args == null)
            args = Bundle.EMPTY;
        return args;
    }

    /**
     * add listener
     *
     * @param listener FragmentLifecycleListener
     */
    public void addListener(FragmentLifecycleListener listener) {
        // contains() compares with equals, so adding the same listener twice has no effect; the
        // order of adding is the order of notification.
        if (listeners == null)
            listeners = new ArrayList<FragmentLifecycleListener>();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        addListener(listener);
    }

    /**
     * Runs callback with data when the given event is dispatched to a {@link FragmentLifecycleListener}.
     */
    public <T> void runOnEvent(final int event, final T data, final ParamRunnable<T> callback) {
        // Each call adds a new listener, and the callback runs every time the chosen event fires,
        // not just once. Event codes follow the methods below, from 1 for onCreated to 10 for
        // onDetached. For example, runOnEvent(2, data, cb) calls cb.execute(data) on each
        // notifyShown, and a code outside 1 to 10 never matches.
        addListener(new FragmentLifecycleListener() {
            private void dispatch(int e) {
                if (event == e) {
                    callback.execute(data);
                }
            }

            @Override
            public void onCreated() {
                dispatch(1);
            }

            @Override
            public void onShown() {
                dispatch(2);
            }

            @Override
            public void onHidden() {
                dispatch(3);
            }

            @Override
            public void onResumed() {
                dispatch(4);
            }

            @Override
            public void onPaused() {
                dispatch(5);
            }

            @Override
            public void onStopped() {
                dispatch(6);
            }

            @Override
            public void onViewDestroyed() {
                dispatch(7);
            }

            @Override
            public void onDestroyed() {
                dispatch(8);
            }

            @Override
            public void onAttached() {
                dispatch(9);
            }

            @Override
            public void onDetached() {
                dispatch(10);
            }
        });
    }

    /**
     * Set true to post {@link #notifyShown()} after the view is created.
     *
     * @param runAfterEnter if run after entered
     */
    public void setRunAfterEnter(boolean runAfterEnter) {
        // Read only in onViewCreated on a fresh creation, so it has an effect only if set before
        // the view is created.
        this.runAfterEnter = runAfterEnter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On the restored path, notifyCreated runs now and notifyShown is always posted, regardless
        // of runAfterEnter.
        if (savedInstanceState != null) {
            notifyCreated();
            runIfAlive(new Runnable() {
                @Override
                public void run() {
                    notifyShown();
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
        // The cast fails if the host is not an EasyFragmentActivity; when the fragment is
        // detached, getActivity() returns null and so does this method.
        return (EasyFragmentActivity) super.getActivity();
    }

    public void post(Runnable r) {
        // Unlike runIfAlive, r runs without an isAdded check and without catching exceptions.
        ThreadUtil.schedule(r);
    }

    public void postOnMain(Runnable r) {
        // Same scheduling as post.
        post(r);
    }

    /**
     * Runs runnable only if the fragment is alive.
     */
    public void runIfAlive(final Runnable runnable) {
        // The isAdded() check happens when the task runs, not when it is scheduled. Exceptions from the
        // task are swallowed.
        ThreadUtil.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded()) {
                        runnable.run();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void postDelayed(Runnable r, long delayMillis) {
        // No isAdded check is made when r runs.
        ThreadUtil.scheduleDelayed(r, delayMillis);
    }

    public void notifyCreated() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onCreated();
        }
    }

    public void notifyShown() {
        // Set before the listeners run, so isShown already returns true inside their onShown
        // callbacks.
        entered = true;
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onShown();
        }
    }

    public void notifyHidden() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onHidden();
        }
    }

    public void notifyResumed() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onResumed();
        }
    }

    public void notifyPaused() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onPaused();
        }
    }

    public void notifyStopped() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onStopped();
        }
    }

    /**
     * Sends onViewDestroyed to each listener; onDestroyView calls it just before notifyDestroyed.
     */
    public void notifyPausedOnce() {
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onViewDestroyed();
        }
    }

    public void notifyDestroyed() {
        // Set before notifying; onDestroyView() relies on it so the destroy notification is not repeated.
        destroyed = true;
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onDestroyed();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Called after super.onAttach, so listeners registered before attaching hear onAttached.
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onAttached();
        }
    }

    @Override
    public void onDetach() {
        // Listeners hear onDetached after super.onDetach has run.
        super.onDetach();
        if (listeners != null) {
            for (FragmentLifecycleListener listener : listeners)
                listener.onDetached();
        }
    }

    @Override
    public void onDestroyView() {
        // If notifyDestroyed has not run yet, notifyPausedOnce and notifyDestroyed are sent before
        // super.onDestroyView().
        if (!destroyed) {
            notifyPausedOnce();
            notifyDestroyed();
        }
        super.onDestroyView();
    }

    /**
     * A ViewPager's FragmentPagerAdapter sets the hint when its page becomes or stops being the current one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onUserVisibleChanged(isVisibleToUser);
    }

    /**
     * Hook for a subclass: the fragment became (true) or stopped being (false) the page shown to the user.
     */
    public void onUserVisibleChanged(boolean visible) {
    }

    /**
     * @return stack level
     */
    public int getStackLevel() {
        return stackLevel;
    }

    /**
     * Return true once notifyShown has run.
     *
     * @return if entered
     */
    boolean isShown() {
        return entered;
    }

    public boolean isSwipeable() {
        // SwipeLayout checks this on the top fragment before starting a swipe-back gesture;
        // returning false turns swiping off while this fragment is on top.
        return true;
    }

    /**
     * Returns true when the fragment handled the back press itself; otherwise the manager pops it.
     */
    public boolean onBackPressed() {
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
