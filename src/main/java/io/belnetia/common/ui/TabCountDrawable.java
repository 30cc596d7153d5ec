/*
 * Draws a square outline icon with a tab count centered inside it, at an intrinsic size from the
 * tab_switch_size dimension. setCount turns the number into text; when it has more than two
 * characters it switches to a smaller font and a fixed replacement string, then redraws. draw
 * centers both the icon, at its own intrinsic size, and the text on the middle of the bounds.
 */
package io.belnetia.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import io.belnetia.R;

public class TabCountDrawable extends Drawable {
    private final int drawableSize;

    private final int fontSize;
    private final int smallFontSize;

    private final Drawable icon;
    private final Paint textPaint;

    private String text;

    public TabCountDrawable(Context context) {
        Resources resources = context.getResources();
        this.drawableSize = resources.getDimensionPixelSize(R.dimen.tab_switch_size);

        this.fontSize = resources.getDimensionPixelSize(R.dimen.tab_switch_font_size);
        this.smallFontSize = resources.getDimensionPixelSize(R.dimen.tab_switch_font_small_size);

        // mutate gives this icon its own state, so alpha and color filter changes here do not
        // reach other users of the same drawable resource.
        this.icon = ContextCompat.getDrawable(context, R.drawable.ic_crop_square_black_24dp).mutate();
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(this.fontSize);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        text = Integer.toString(0);
    }

    public final void setCount(int count) {
        this.text = Integer.toString(count);
        // Example: 99 keeps its digits at normal size, 100 is replaced. The minus sign counts as a
        // character, so -10 is replaced too.
        if (this.text.length() > 2) {
            this.text = com.StringDecoder.decode(new byte[]{}, "");
            textPaint.setTextSize(this.smallFontSize);
        } else {
            textPaint.setTextSize(this.fontSize);
        }
        invalidateSelf();
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Right and bottom are used as width and height, so the centering assumes the bounds start
        // at 0, 0.
        final int w = bounds.right;
        final int h = bounds.bottom;

        final int iw = icon.getIntrinsicWidth();
        final int ih = icon.getIntrinsicHeight();
        final int x = w / 2 - iw / 2;
        final int y = h / 2 - ih / 2;
        icon.setBounds(x, y, x + iw, y + ih);
        icon.draw(canvas);

        // Centre the text vertically on the icon.
        float baseline = (h / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2);
        canvas.drawText(text, w / 2f, baseline, textPaint);
    }

    @Override
    public final int getIntrinsicWidth() {
        return drawableSize;
    }

    @Override
    public final int getIntrinsicHeight() {
        return drawableSize;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Both layers take the alpha so icon and text fade together.
        icon.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        icon.setColorFilter(cf);
        textPaint.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
