/*
 * Checks that AutoBinder picks a value binding by the view's class: text for TextView, checked
 * state for CheckBox, drawable for ImageView and tab titles for TabLayout. It also checks that a
 * consumer factory registered in BinderRegistry replaces the built-in ImageView binding. The
 * registry is a singleton, so its instance is cleared after each test.
 */
package cn.uc.android.lib.valuebinding.binder;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoBinderTest {

    /**
     * An AppCompat-themed context, because the Material TabLayout refuses to build without an
     * AppCompat theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat_Light);

    @After
    public void dropRegistry() throws Exception {
        // Nulls the static instance field by reflection, so the next getInstance builds a fresh
        // registry and a factory registered in one test cannot change the next.
        Field instance = BinderRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void bindsEachSupportedViewByItsClass() {
        TextView text = new TextView(context);
        AutoBinder.bindView(text).setValue("title");
        assertEquals("title", text.getText().toString());

        CheckBox check = new CheckBox(context);
        ViewValueBinding<CheckBox, Boolean> checked = AutoBinder.bindView(check);
        checked.setValue(true);
        assertTrue(check.isChecked());

        ImageView image = new ImageView(context);
        Drawable drawable = new ColorDrawable(0xff0000ff);
        AutoBinder.bindView(image).setValue(drawable);
        assertSame(drawable, image.getDrawable());
        // Binding null to an ImageView leaves the previous drawable in place.
        AutoBinder.bindView(image).setValue(null);
        assertSame(drawable, image.getDrawable());

        TabLayout tabs = new TabLayout(context);
        ViewValueBinding<TabLayout, List<CharSequence>> titles = AutoBinder.bindView(tabs);
        titles.setValue(Arrays.asList("Home", "Saved"));
        assertEquals(2, tabs.getTabCount());
        assertEquals("Saved", tabs.getTabAt(1).getText());
        // A fresh binding reads the same titles back from the tabs, so the value is taken from the
        // view and not from the binding object.
        assertEquals(Arrays.asList("Home", "Saved"), AutoBinder.bindView(tabs).getValue());
    }

    @Test
    public void aRegisteredImageViewConsumerReplacesTheDefault() {
        List<Object> loaded = new ArrayList<>();
        BinderRegistry.getInstance().registerConsumerFactory(ImageView.class,
                (BinderRegistry.ConsumerFactory<ImageView, Object>) view -> loaded::add);

        // A URL string, not a Drawable, reaches the registered consumer unchanged.
        AutoBinder.bindView(new ImageView(context)).setValue("https://example.org/icon.png");
        assertEquals(Arrays.asList("https://example.org/icon.png"), loaded);
    }
}
