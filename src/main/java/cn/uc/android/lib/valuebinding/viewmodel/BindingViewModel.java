/*
 * Keeps ValueBinding objects by string key and pushes values into them. bind registers a binding
 * after checking its current value with isValid and reporting it to onValueSet; subclasses
 * override those two hooks. dispatch may be called from any thread, but sets values only on the
 * main thread, reposting itself through a main-looper Handler when needed. After onCleared new
 * binds are ignored, while release drops every registered binding.
 */
package cn.uc.android.lib.valuebinding.viewmodel;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;
import androidx.lifecycle.ViewModel;

import cn.uc.android.lib.valuebinding.binder.ValueBinding;
import cn.uc.android.library.easylog.Logger;

import java.util.List;
import java.util.Map;

/**
 * ViewModel that holds {@link ValueBinding}s by key and sets dispatched values on them
 * on the main thread.
 */
public class BindingViewModel extends ViewModel {

    /**
     * Set by onCleared; from then on bindInternal returns before touching the binding.
     */
    private boolean destroyed;

    private Map<String, ValueBinding> bindings = new ArrayMap<>();

    @SuppressWarnings("unused")
    private Map<String, List<Object>> values = new ArrayMap<>();

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Bind a value holder {@link ValueBinding} to the given key.
     *
     * @param key key used to find the value
     * @param binding value holder object
     * @param <T> type of expected value
     */
    public <T> void bind(String key, ValueBinding<T> binding) {
        this.bindInternal(key, null, binding, true);
    }

    private <T> void bindInternal(String key, T initialValue, ValueBinding<T> binding,
                                  boolean allowNull) {
        if (key == null || binding == null) {
            throw new IllegalArgumentException("key or binding object cannot be null");
        }
        // bind passes allowNull true, so a null initial value passes there and the binding keeps
        // whatever value it already holds.
        if (initialValue == null && !allowNull) {
            throw new IllegalArgumentException("initialValue cannot be null if provided");
        }
        if (destroyed) {
            return;
        }
        if (initialValue != null) {
            binding.setValue(initialValue);
        }
        // The value checked and reported is what the binding holds after the optional set, not the
        // argument.
        T actualInitialValue = binding.getValue();
        if (!isValid(key, actualInitialValue)) {
            throw new BindingException("initial value [" + initialValue + "] for key [" + key + "] is invalid");
        }
        // A later bind with the same key replaces the earlier binding.
        this.bindings.put(key, binding);
        this.onValueSet(key, actualInitialValue);
    }

    protected void onValueSet(String key, Object value) {

    }

    protected boolean isValid(String key, Object object) {
        return true;
    }

    @SuppressWarnings("unchecked")
    protected void dispatch(String key, Object object) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the call is queued and runs again on the main looper, where it
            // takes the other branch.
            handler.post(() -> dispatchOnMainThread(key, object));
        } else {
            ValueBinding binding = findBinding(key);
            // For a key with no binding, findBinding logs a warning and the value is dropped.
            if (binding != null) {
                binding.setValue(object);
            }
        }
    }

    private void dispatchOnMainThread(String key, Object object) {
        dispatch(key, object);
    }

    @SuppressWarnings("rawtypes")
    private ValueBinding findBinding(String key) {
        ValueBinding binding = bindings.get(key);
        if (binding == null) {
            Logger.warn("ValueBinding not found for key [%s]", key);
        }
        return binding;
    }

    @Override
    public void onCleared() {
        destroyed = true;
    }

    /**
     * Clear all registered bindings.
     */
    public void release() {
        this.bindings.clear();
    }

    public class BindingException extends RuntimeException {
        BindingException(String message) {
            super(message);
        }
    }

}
