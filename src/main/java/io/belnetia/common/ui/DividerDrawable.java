/*
 * Fills its whole bounds with a fixed light gray. It reports a square intrinsic size taken from
 * the divider_height dimension, so the view that stretches it decides which side is long.
 */
package io.belnetia.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import io.belnetia.R;

public class DividerDrawable extends Drawable {
    private final int size;
    private final Paint paint;

    public DividerDrawable(Context context) {
        Resources resources = context.getResources();
        // The same pixel size is returned for both intrinsic width and height.
        size = resources.getDimensionPixelSize(R.dimen.divider_height);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFEEEEEE);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, paint);
    }

    @Override
    public final int getIntrinsicWidth() {
        return size;
    }

    @Override
    public final int getIntrinsicHeight() {
        return size;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Alpha goes to the one paint, so it scales the fixed gray.
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
