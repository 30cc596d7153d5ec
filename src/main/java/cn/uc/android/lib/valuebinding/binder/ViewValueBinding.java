/*
 * Adds the bound view to a ValueBinding. The super constructor may push or read a value before the
 * view field is set.
 */
package cn.uc.android.lib.valuebinding.binder;

import android.view.View;

public class ViewValueBinding<V extends View, T> extends ValueBinding<T> {
    private V view;

    public ViewValueBinding(V view, T initialValue, ValueProvider<T> defaultProvider, ValueConsumer<T>
            defaultConsumer) {
        super(initialValue, defaultProvider, defaultConsumer);
        this.view = view;
    }

    public V getView() {
        return view;
    }
}
