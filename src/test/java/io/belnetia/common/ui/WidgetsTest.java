/*
 * Checks the app's custom widgets in LEGACY graphics mode, where a Canvas is a ShadowLegacyCanvas
 * that records draw calls instead of pixels. draw and drawnText use this to read back the last
 * text a drawable drew. The tests cover TabSwitcherButton's count text and size, BadgeImageView's
 * visibility for a given number, and ToolbarIcon's placement and click wiring.
 */
package io.belnetia.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import io.belnetia.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WidgetsTest {
    /**
     * Gives the widgets an AppCompat theme, which the androidx Toolbar's attributes resolve
     * against.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat_Light);
    /**
     * Counted by the ToolbarIcon click listener and checked after performClick.
     */
    private int clicks;

    private static ShadowLegacyCanvas draw(Drawable drawable) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The bounds match the 100 × 100 bitmap, so the drawable is drawn over the whole canvas.
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(canvas);
        // Shadow.extract gives the recording shadow only because the class is in LEGACY mode.
        return Shadow.extract(canvas);
    }

    private static String drawnText(Drawable drawable) {
        ShadowLegacyCanvas canvas = draw(drawable);
        // Index count - 1 is the most recent text draw; with no text drawn at all, the index is -1
        // and the lookup fails.
        return canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1).text;
    }

    @Test
    public void tabCountButtonShowsTheCount() {
        TabSwitcherButton button = new TabSwitcherButton(context, null);
        button.setCount(7);
        assertEquals("7", drawnText(button.getDrawable()));
        // The drawable's intrinsic width must equal the tab_switch_size dimension in pixels.
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.tab_switch_size),
                button.getDrawable().getIntrinsicWidth());
        // past 99 the (hidden) overflow text stands in for the count
        button.setCount(100);
        assertEquals("", drawnText(button.getDrawable()));
    }

    @Test
    public void badgeShowsItsNumberAndHidesAtZero() {
        BadgeImageView badge = new BadgeImageView(context, null);
        // The badge starts GONE, before any number is set.
        assertEquals(View.GONE, badge.getVisibility());
        badge.setBadgeNumber(3);
        badge.setBadgeDrawablePadding(4);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", drawnText(badge.getDrawable()));
        badge.setBadgeNumber(0);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void toolbarIconSitsAtTheEndAndTakesClicks() {
        Toolbar toolbar = new Toolbar(context);
        ToolbarIcon icon = new ToolbarIcon(toolbar, R.drawable.ic_speedup, true, view -> clicks++);
        // The icon's view is the toolbar's last child, so ToolbarIcon appended it after any
        // existing children.
        View iconView = toolbar.getChildAt(toolbar.getChildCount() - 1);
        assertEquals(Gravity.END, ((Toolbar.LayoutParams) iconView.getLayoutParams()).gravity);
        // performClick returns true only when a click listener is set, so this also checks that
        // the listener reached iv_icon.
        assertTrue(iconView.findViewById(R.id.iv_icon).performClick());
        assertEquals(1, clicks);
        assertTrue(iconView.findViewById(R.id.iv_badge) instanceof BadgeImageView);
        icon.setIconVisibility(View.GONE);
        assertEquals(View.GONE, iconView.getVisibility());
    }
}
