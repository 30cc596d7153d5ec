/*
 * Callback interface for one EasyFragment's lifecycle events, with one method per event. An
 * implementation is registered through EasyFragment#addListener, and each method runs after the
 * fragment's own handling of that event.
 */
package cn.uc.android.lib.easyfragment;

/**
 * Told of an {@link EasyFragment}'s events; added with {@link EasyFragment#addListener}. Each method
 * follows the fragment's notify method of the same event (onShown after notifyShown, onViewDestroyed
 * after notifyPausedOnce), and onAttached/onDetached follow the fragment's attach and detach.
 */
public interface FragmentLifecycleListener {
    void onAttached();

    void onCreated();

    void onHidden();

    void onResumed();

    void onPaused();

    void onStopped();

    void onShown();

    void onViewDestroyed();

    void onDestroyed();

    void onDetached();
}
