/*
 * Maps view classes to factories that make a ValueConsumer (pushes a value into a view) and a
 * ValueProvider (reads one back). A lookup picks the most specific registered supertype of the
 * view's class. A single shared instance is created lazily, and its constructor registers defaults
 * for text, checked state, tab titles and images. Callers can register more classes, or replace
 * these defaults, through the public register methods.
 */
package cn.uc.android.lib.valuebinding.binder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import cn.uc.android.library.easylog.Logger;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 仅支持少量 View
 */
public class BinderRegistry {
    /**
     * Created on the first getInstance call; the constructor registers defaults before any caller
     * can add factories.
     */
    private static BinderRegistry instance;

    /**
     * Keyed by the exact class given at registration. Raw types let factories for different view
     * and value types share one map.
     */
    private Map<Class, ConsumerFactory> viewConsumerFactories = new ArrayMap<>();
    private Map<Class, ProviderFactory> viewProviderFactories = new ArrayMap<>();

    private BinderRegistry() {
        registerDefaults();
    }

    /**
     * The lock is taken only while instance is null. The second null check inside it stops two
     * threads that both passed the first check from building two registries.
     */
    public static BinderRegistry getInstance() {
        if (instance == null) {
            synchronized (BinderRegistry.class) {
                if (instance == null) {
                    instance = new BinderRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * A second registration for the same class replaces the first, including a default, so callers
     * can override TextView handling.
     */
    public <V extends View, T> void registerConsumerFactory(Class<V> viewClass,
                                                            ConsumerFactory<V, T> consumerFactory) {
        viewConsumerFactories.put(viewClass, consumerFactory);
    }

    public <V extends View, T> void registerProviderFactory(Class<V> viewClass,
                                                            ProviderFactory<V, T> providerFactory) {
        viewProviderFactories.put(viewClass, providerFactory);
    }

    /**
     * A new consumer is made for this view on every call. Null is returned when no registered
     * class is a supertype of the view's class, which AutoBinder turns into an exception.
     */
    public <V extends View, T> ValueBinding.ValueConsumer<T> consumerFor(V view) {
        ConsumerFactory<V, T> factory = findFactory(view, viewConsumerFactories);
        return factory != null ? factory.createValueConsumerForView(view) : null;
    }

    public <V extends View, T> ValueBinding.ValueProvider<T> providerFor(V view) {
        ProviderFactory<V, T> factory = findFactory(view, viewProviderFactories);
        return factory != null ? factory.createValueProviderForView(view) : null;
    }

    /**
     * For a CheckBox, both TextView and CompoundButton match, and CompoundButton is the subclass.
     * If TextView comes first it is replaced, because TextView.isAssignableFrom(CompoundButton) is
     * true. If CompoundButton comes first it stays. Between two matching classes that are
     * unrelated, the first in map iteration order wins. A null view throws NullPointerException at
     * getClass.
     */
    private <V extends View, R> R findFactory(V view, Map<Class, R> factories) {
        R factory = null;
        Class viewClass = view.getClass();
        // 找到最精确的Factory
        Class lastClass = null;
        for (Map.Entry<Class, R> entry : factories.entrySet()) {
            Class candidate = entry.getKey();
            if (candidate.isAssignableFrom(viewClass)) {
                if (lastClass == null || lastClass.isAssignableFrom(candidate)) {
                    lastClass = candidate;
                    factory = entry.getValue();
                }
            }
        }
        return factory;
    }

    /**
     * Value types per view: CharSequence for text, Boolean for checked state, a List of
     * CharSequence titles for tabs, and Object for images.
     */
    private void registerDefaults() {
        registerConsumerFactory(TextView.class, BinderRegistry::textViewConsumer);
        registerProviderFactory(TextView.class, BinderRegistry::textViewProvider);

        registerConsumerFactory(CompoundButton.class, BinderRegistry::checkedConsumer);
        registerProviderFactory(CompoundButton.class, BinderRegistry::checkedProvider);

        registerConsumerFactory(TabLayout.class, BinderRegistry::tabLayoutConsumer);
        registerProviderFactory(TabLayout.class, BinderRegistry::tabLayoutProvider);

        registerConsumerFactory(ImageView.class, BinderRegistry::imageViewConsumer);
        registerProviderFactory(ImageView.class, BinderRegistry::imageViewProvider);
    }

    private static ValueBinding.ValueConsumer<CharSequence> textViewConsumer(TextView view) {
        return view::setText;
    }

    private static ValueBinding.ValueProvider<CharSequence> textViewProvider(TextView view) {
        return view::getText;
    }

    private static ValueBinding.ValueConsumer<Boolean> checkedConsumer(CompoundButton button) {
        return button::setChecked;
    }

    private static ValueBinding.ValueProvider<Boolean> checkedProvider(CompoundButton button) {
        return button::isChecked;
    }

    private static ValueBinding.ValueConsumer<List<CharSequence>> tabLayoutConsumer(TabLayout view) {
        return titles -> setTabs(view, titles);
    }

    /**
     * Every call rebuilds all tabs from scratch, so the list is the full set, not a delta. A null
     * list throws NullPointerException in the loop, after the old tabs are already removed.
     */
    private static void setTabs(TabLayout view, List<CharSequence> titles) {
        view.removeAllTabs();
        for (CharSequence title : titles) {
            view.addTab(view.newTab().setText(title));
        }
    }

    private static ValueBinding.ValueProvider<List<CharSequence>> tabLayoutProvider(TabLayout view) {
        return () -> getTabs(view);
    }

    /**
     * Returns a new list on each call, so it is a snapshot that later tab changes don't alter.
     */
    private static List<CharSequence> getTabs(TabLayout view) {
        List<CharSequence> result = new ArrayList<>();
        for (int i = 0; i < view.getTabCount(); i++) {
            result.add(view.getTabAt(i).getText());
        }
        return result;
    }

    /**
     * The raw return type lets this factory serve any value type the caller binds. The actual type
     * is sorted out in setImage.
     */
    private static ValueBinding.ValueConsumer imageViewConsumer(ImageView view) {
        return (ValueBinding.ValueConsumer<Object>) value -> setImage(view, value);
    }

    /**
     * Only Bitmap and Drawable values are applied. Any other type, or null, is logged and the image
     * is left as it was.
     */
    private static void setImage(ImageView view, Object value) {
        if (value instanceof Bitmap) {
            view.setImageBitmap((Bitmap) value);
        } else if (value instanceof Drawable) {
            view.setImageDrawable((Drawable) value);
        } else {
            Logger.warn("unsupported data type for ImageView: %s", value == null ? null : value.getClass());
        }
    }

    /**
     * Reads back the view's current Drawable, so a value set as a Bitmap comes back as the
     * Drawable the ImageView holds.
     */
    private static ValueBinding.ValueProvider imageViewProvider(ImageView view) {
        return (ValueBinding.ValueProvider<Object>) view::getDrawable;
    }

    /**
     * Invoked on each consumerFor or providerFor call, producing a consumer or provider tied to
     * that one view.
     */
    public interface ConsumerFactory<V extends View, T> {
        ValueBinding.ValueConsumer<T> createValueConsumerForView(V view);
    }

    public interface ProviderFactory<V extends View, T> {
        ValueBinding.ValueProvider<T> createValueProviderForView(V view);
    }
}
