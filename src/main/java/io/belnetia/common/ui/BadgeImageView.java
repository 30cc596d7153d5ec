/*
 * ImageView whose only image is a BadgeDrawable it owns. The setters change the drawable's look
 * and then redraw the view.
 */
package io.belnetia.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a number in a {@link BadgeDrawable}; hidden while the number is 0.
 */
public class BadgeImageView extends AppCompatImageView {
    private final BadgeDrawable badge = new BadgeDrawable.Builder().build();

    public BadgeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageDrawable(badge);
        // Starts at 0, so the view stays GONE until a positive number is set.
        setBadgeNumber(0);
    }

    public void setBadgeNumber(int number) {
        badge.setCount(number);
        // Any number at or below 0, negatives included, hides the view with GONE, which also frees
        // its layout space.
        setVisibility(number > 0 ? View.VISIBLE : View.GONE);
        invalidate();
    }

    public void setBadgeColor(int color) {
        badge.setBackgroundColor(color);
        invalidate();
    }

    public void setStrokeWidth(int width) {
        badge.setStrokeWidth(width);
        invalidate();
    }

    public void setStrokeColor(int color) {
        badge.setStrokeColor(color);
        invalidate();
    }

    public void setBadgeDrawablePadding(int padding) {
        badge.setPadding(padding, padding, padding, padding, padding);
        // the drawable's size follows its padding
        setImageDrawable(null);
        setImageDrawable(badge);
    }
}
