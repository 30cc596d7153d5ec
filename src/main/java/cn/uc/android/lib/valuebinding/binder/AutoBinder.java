/*
 * Creates view bindings from the registry's default consumer and provider for the view's class, so
 * callers need not write setter or getter code.
 */
package cn.uc.android.lib.valuebinding.binder;

import android.view.View;

public class AutoBinder {
    public static <V extends View, T> ViewValueBinding<V, T> bindView(V view) {
        return bindView(view, null);
    }

    public static <V extends View, T> ViewValueBinding<V, T> bindView(V view, T initialValue) {
        ValueBinding.ValueConsumer<T> defaultConsumer =
                BinderRegistry.getInstance().consumerFor(view);
        // No consumer fails here. A missing provider is passed as null, so a null initialValue
        // then stays null.
        if (defaultConsumer == null) {
            throw new IllegalArgumentException("Cannot auto-bindView " +
                    "for: " + view);
        }
        return new ViewValueBinding<>(view, initialValue, BinderRegistry.getInstance
                ().providerFor(view), defaultConsumer);
    }
}
