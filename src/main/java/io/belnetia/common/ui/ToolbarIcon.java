/*
 * Inflates one icon view and adds it to a toolbar at the end side with the given image and click
 * handler. When requested, it also styles the icon's badge with the primary color, a white stroke
 * and padding. The whole view can later be shown or hidden as one unit.
 */
package io.belnetia.common.ui;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import io.belnetia.R;

public class ToolbarIcon {

    private Toolbar toolbar;
    private View iconView;
    private BadgeImageView badgeView;

    public ToolbarIcon(Toolbar toolbar, int iconResId, boolean withBadge, View.OnClickListener listener) {
        this.toolbar = toolbar;
        iconView = LayoutInflater.from(toolbar.getContext()).inflate(R.layout.easyframent_layout_toolbar_icon, toolbar, false);
        ImageView imageView = iconView.findViewById(R.id.iv_icon);
        imageView.setImageResource(iconResId);
        imageView.setOnClickListener(listener);
        imageView.setVisibility(View.VISIBLE);
        // Inflating with the toolbar as parent but not attached yields Toolbar.LayoutParams, which
        // makes this cast hold; the end gravity is set on the same params object that addView then
        // uses.
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) iconView.getLayoutParams();
        layoutParams.gravity = Gravity.END;
        toolbar.addView(iconView);
        if (withBadge) {
            badgeView = iconView.findViewById(R.id.iv_badge);
            int parentColor = this.toolbar.getContext().getResources().getColor(R.color.colorPrimary);
            badgeView.setBadgeColor(parentColor);
            badgeView.setStrokeWidth((int) dpToPx(1));
            badgeView.setStrokeColor(0xFFFFFFFF);
            badgeView.setBadgeDrawablePadding((int) dpToPx(4));
        }
    }

    public void setIconVisibility(int visibility) {
        // Applies to the whole inflated view, so a badge hides together with the icon.
        iconView.setVisibility(visibility);
    }

    private static float dpToPx(float value) {
        // Uses the system display density and adds 0.5 so the int casts round to the nearest
        // pixel; at density 1.5, 1 dp gives 2.0 and 4 dp gives 6.5, cast to 2 and 6.
        return value * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }
}
