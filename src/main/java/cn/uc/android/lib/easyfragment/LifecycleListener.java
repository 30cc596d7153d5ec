/*
 * Gives every FragmentLifecycleListener method an empty body, so a listener can extend this class
 * and override only the events it cares about.
 */
package cn.uc.android.lib.easyfragment;

/**
 * A {@link FragmentLifecycleListener} that does nothing, so a subclass overrides only the events it needs.
 */
public abstract class LifecycleListener implements FragmentLifecycleListener {
    /**
     * All bodies here are empty, so an override never needs to call super.
     */
    @Override
    public void onAttached() {
    }

    @Override
    public void onCreated() {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onViewDestroyed() {
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void onDetached() {
    }
}
