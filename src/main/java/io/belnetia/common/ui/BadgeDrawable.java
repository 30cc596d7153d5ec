/*
 * Draws a rounded badge that shows a number, one text, or two texts in left and right segments,
 * depending on params.type. All settings live in one Params object. Params is filled with
 * density-scaled defaults and shared by the Builder and the drawable. updateLayout turns text
 * size, padding and measured text widths into the intrinsic width and height, then shrinks the
 * text widths when the bounds are narrower. setBounds, setTextSize and setPadding re-run it. draw
 * centers the background box inside the bounds using those sizes, then draws the text, trimmed or
 * replaced when it does not fit.
 */
package io.belnetia.common.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class BadgeDrawable extends Drawable {
    /**
     * Only the type can be set before build; every other field keeps its Params default until a
     * setter on the built drawable changes it.
     */
    public static class Builder {
        private BadgeDrawable.Params params;

        public Builder() {
            params = new BadgeDrawable.Params();
        }

        public Builder setType(int type) {
            params.type = type;
            return this;
        }

        /**
         * The drawable keeps this same Params instance rather than a copy of its values, so two
         * builds from one Builder share their settings.
         */
        public BadgeDrawable build() {
            return new BadgeDrawable(params);
        }
    }

    /**
     * Pixel values come from dpToPx and spToPx when the object is created, so they follow the
     * system display metrics, not any Context.
     */
    private static class Params {
        private int type;
        private int count;
        private String leftText;
        private String rightText;
        private float textSize;
        private int backgroundColor;
        private int textColor;
        private int strokeColor;
        private Typeface typeface;
        private float cornerRadius;
        private float paddingLeft;
        private float paddingTop;
        private float paddingRight;
        private float paddingBottom;
        private float gapWidth;
        private int strokeWidth;

        public Params() {
            // Type 1 matches no case in updateLayout or draw, so a badge built with no type shows
            // the count.
            type = 1;
            count = 0;
            leftText = "";
            rightText = "";
            textSize = BadgeDrawable.spToPx(12.0f);
            backgroundColor = 0xFFCC3333;
            textColor = 0xFFFFFFFF;
            strokeColor = 0xFFCC3333;
            typeface = Typeface.DEFAULT_BOLD;
            cornerRadius = BadgeDrawable.dpToPx(4f);
            paddingLeft = BadgeDrawable.dpToPx(4f);
            paddingTop = BadgeDrawable.dpToPx(4f);
            paddingRight = BadgeDrawable.dpToPx(4f);
            paddingBottom = BadgeDrawable.dpToPx(4f);
            gapWidth = BadgeDrawable.dpToPx(5f);
            // The rounded float from dpToPx is truncated here; at density 2 this is (int) 2.5 = 2
            // px.
            strokeWidth = (int)BadgeDrawable.dpToPx(1f);
        }
    }

    private final Params params;

    private GradientDrawable backgroundDrawable;
    private ShapeDrawable leftDrawable;
    private ShapeDrawable rightDrawable;
    private int leftTextWidth;
    private int rightTextWidth;

    private Paint textPaint;
    private Paint.FontMetrics fontMetrics;

    /**
     * Eight values in RoundRectShape order: an x/y radius pair for each corner, starting top-left
     * and going clockwise.
     */
    private float[] outerRadii;
    private float[] leftRadii;
    private float[] rightRadii;

    private int intrinsicWidth;
    private int intrinsicHeight;

    /**
     * The order matters: textPaint must exist before setTextSize, which measures text and fills
     * fontMetrics for draw. The bounds are still empty here, so both layout passes skip the shrink
     * step.
     */
    private BadgeDrawable(Params params) {
        outerRadii = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
        leftRadii = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
        rightRadii = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(params.typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(255);

        this.params = params;
        setCornerRadius(params.cornerRadius);

        backgroundDrawable = new GradientDrawable();

        // The left and right segment shapes are built from leftRadii and rightRadii, which
        // setCornerRadius has just filled.
        RoundRectShape leftShape = new RoundRectShape(leftRadii, null, null);
        leftDrawable = new ShapeDrawable(leftShape);

        RoundRectShape rightShape = new RoundRectShape(rightRadii, null, null);
        rightDrawable = new ShapeDrawable(rightShape);

        setTextSize(params.textSize);
        updateLayout();
    }

    /**
     * Only stores the value; the new number shows on the next draw.
     */
    public void setCount(int count) {
        this.params.count = count;
    }

    /**
     * Font metrics are read once per size change, so draw can compute the baseline without
     * measuring again.
     */
    public void setTextSize(float textSize) {
        this.params.textSize = textSize;
        textPaint.setTextSize(textSize);
        fontMetrics = textPaint.getFontMetrics();
        updateLayout();
    }

    public void setBackgroundColor(int color) {
        this.params.backgroundColor = color;
    }

    public void setStrokeColor(int color) {
        this.params.strokeColor = color;
    }

    public void setTextColor(int color) {
        this.params.textColor = color;
    }

    /**
     * All eight outer radii are set. The left segment is rounded only at top-left and bottom-left
     * (indices 0, 1, 6, 7) and the right only at top-right and bottom-right (2 to 5), so the two
     * segments meet with square edges.
     */
    public void setCornerRadius(float radius) {
        this.params.cornerRadius = radius;

        outerRadii[7] = radius;
        outerRadii[6] = radius;
        outerRadii[5] = radius;
        outerRadii[4] = radius;
        outerRadii[3] = radius;
        outerRadii[2] = radius;
        outerRadii[1] = radius;
        outerRadii[0] = radius;

        leftRadii[7] = radius;
        leftRadii[6] = radius;
        leftRadii[1] = radius;
        leftRadii[0] = radius;
        leftRadii[5] = 0;
        leftRadii[4] = 0;
        leftRadii[3] = 0;
        leftRadii[2] = 0;

        rightRadii[7] = 0;
        rightRadii[6] = 0;
        rightRadii[1] = 0;
        rightRadii[0] = 0;
        rightRadii[5] = radius;
        rightRadii[4] = radius;
        rightRadii[3] = radius;
        rightRadii[2] = radius;
    }

    /**
     * The gap is the space reserved between the left and right texts in types 4 and 8.
     */
    public void setPadding(float left, float top, float right, float bottom, float gapWidth) {
        this.params.paddingLeft = left;
        this.params.paddingTop = top;
        this.params.paddingRight = right;
        this.params.paddingBottom = bottom;
        this.params.gapWidth = gapWidth;
        updateLayout();
    }

    public void setStrokeWidth(int width) {
        this.params.strokeWidth = width;
    }

    /**
     * The added 0.5 makes a later int cast round to nearest: 5 dp at density 1.5 gives 7.5 + 0.5 =
     * 8.0, so 8.
     */
    private static float dpToPx(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }

    /**
     * Same as dpToPx but uses the scaled density, so text sizes follow the user's font scale.
     */
    private static float spToPx(float value) {
        return value * Resources.getSystem().getDisplayMetrics().scaledDensity + 0.5f;
    }

    // Type 2 shows one text, types 4 and 8 show two texts, any other type shows the count.
    private void updateLayout() {
        // Height comes from the text size, not the font metrics: 12 sp and 4 dp paddings at
        // density 2 give 24.5 + 8.5 + 8.5 = 41.5, cast to 41.
        intrinsicHeight = (int)(params.textSize + params.paddingTop + params.paddingBottom);

        switch (params.type) {
            default:
                // Count badges reserve a text area as wide as the text size whatever the digits,
                // and the corner radius is set to the full height.
                intrinsicWidth = (int)(params.textSize + params.paddingLeft + params.paddingRight);
                setCornerRadius(intrinsicHeight);
                break;
            case 2:
                // measureText returns a float; the cast drops the fraction, so up to one pixel of
                // measured width is lost.
                leftTextWidth = (int)textPaint.measureText(params.leftText);
                intrinsicWidth = (int)(leftTextWidth + params.paddingLeft + params.paddingRight);
                setCornerRadius(params.cornerRadius);
                break;
            case 4:
                leftTextWidth = (int)textPaint.measureText(params.leftText);
                rightTextWidth = (int)textPaint.measureText(params.rightText);
                // Example: texts of 40 and 30, paddings 8.5 and gap 10.5 give 40 + 30 + 8.5 + 8.5
                // + 10.5 = 97.5, cast to 97.
                intrinsicWidth = (int)(leftTextWidth + rightTextWidth + params.paddingLeft + params.paddingRight + params.gapWidth);
                setCornerRadius(params.cornerRadius);
                break;
            case 8:
                leftTextWidth = (int)textPaint.measureText(params.leftText);
                rightTextWidth = (int)textPaint.measureText(params.rightText);
                intrinsicWidth = (int)(leftTextWidth + rightTextWidth + params.paddingLeft + params.paddingRight + params.gapWidth);
                setCornerRadius(params.cornerRadius);
                break;
        }

        // Bounds are empty until setBounds runs, so the shrink step only applies once the drawable
        // has been placed.
        int boundsWidth = getBounds().width();
        if (boundsWidth > 0) {
            switch (params.type) {
                case 2:
                    if (boundsWidth < intrinsicWidth) {
                        // Example: bounds 50, paddings 8.5 and a 60 px text give intrinsic 77, so
                        // leftTextWidth becomes (int)(50 - 17) = 33, which ellipsize then fits the
                        // text to.
                        leftTextWidth = (int)(boundsWidth - params.paddingLeft - params.paddingRight);
                        leftTextWidth = leftTextWidth <= 0 ? 0 : leftTextWidth;
                        intrinsicWidth = boundsWidth;
                    }
                    break;
                case 4:
                case 8:
                    if (boundsWidth < intrinsicWidth) {
                        // If even the left text plus padding is too wide, the left text takes all
                        // the room and the right gets none. Otherwise the left keeps its full
                        // width and the right gets what remains after the gap.
                        if (boundsWidth < (leftTextWidth + params.paddingLeft + params.paddingRight)) {
                            leftTextWidth = (int) (boundsWidth - params.paddingLeft - params.paddingRight);
                            leftTextWidth = leftTextWidth <= 0 ? 0 : leftTextWidth;
                            rightTextWidth = 0;
                        } else {
                            // Example: bounds 100, left 40, paddings 8.5 and gap 10.5 leave 100 -
                            // 40 - 17 - 10.5 = 32.5, so 32.
                            rightTextWidth = (int) (boundsWidth - leftTextWidth - params.paddingLeft - params.paddingRight - params.gapWidth);
                            rightTextWidth = rightTextWidth <= 0 ? 0 : rightTextWidth;
                        }
                        intrinsicWidth = boundsWidth;
                    }
                    break;
            }
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Layout depends on the bounds width, so it is recomputed on every bounds change.
        super.setBounds(left, top, right, bottom);
        updateLayout();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The offsets center the intrinsic-size box in the bounds; when the bounds are smaller
        // they go negative and the box extends beyond them.
        int vOffset = (int) ((bounds.height() - intrinsicHeight) / 2f);
        int hOffset = (int) ((bounds.width() - intrinsicWidth) / 2f);

        backgroundDrawable.setBounds(bounds.left + hOffset, bounds.top + vOffset, bounds.right - hOffset, bounds.bottom - vOffset);
        backgroundDrawable.setColor(params.backgroundColor);
        // The radius is half the full bounds width, not half the centered box.
        backgroundDrawable.setCornerRadius((bounds.right - bounds.left) / 2);
        // A stroke width of zero or less leaves the stroke unset.
        if (params.strokeWidth > 0) {
            backgroundDrawable.setStroke(params.strokeWidth, params.strokeColor);
        }
        backgroundDrawable.draw(canvas);

        float cx = bounds.centerX();
        // top is negative and bottom positive, so subtracting their half-sum centers the glyph box
        // on centerY: top -30 and bottom 8 give cy = centerY + 11.
        float cy = bounds.centerY() - (fontMetrics.bottom + fontMetrics.top) / 2;

        switch (params.type) {
            default:
                textPaint.setColor(params.textColor);
                // The limit is the whole badge width, padding included.
                canvas.drawText(formatCount(params.count, intrinsicWidth), cx, cy, textPaint);
                break;
            case 2:
                textPaint.setColor(params.textColor);
                // Text is trimmed to the width that updateLayout computed, possibly shrunk to fit
                // the bounds.
                canvas.drawText(ellipsize(params.leftText, leftTextWidth), cx, cy, textPaint);
                break;
            case 4:
                // two part, background color
                // left
                leftDrawable.setBounds(
                        bounds.left + hOffset + params.strokeWidth,
                        bounds.top + vOffset + params.strokeWidth,
                        (int) (bounds.left + hOffset + params.paddingLeft + leftTextWidth + (params.gapWidth / 2f) - (params.strokeWidth / 2f)),
                        bounds.bottom - vOffset - params.strokeWidth
                );
                // Both segments are filled white with text in the background color. Each segment
                // is inset by the stroke width so the background's outline stays visible around
                // them.
                leftDrawable.getPaint().setColor(0xFFFFFFFF);
                leftDrawable.draw(canvas);
                textPaint.setColor(params.backgroundColor);
                // The left text is not ellipsized; it is centered on its measured or shrunk width
                // after the left padding.
                canvas.drawText(params.leftText, bounds.left + (leftTextWidth / 2f) + hOffset + params.paddingLeft, cy, textPaint);
                // right
                rightDrawable.setBounds(
                        (int) (bounds.left + hOffset + params.paddingLeft + leftTextWidth + (params.gapWidth / 2f) + (params.strokeWidth / 2f)),
                        bounds.top + vOffset + params.strokeWidth,
                        bounds.right - hOffset - params.strokeWidth,
                        bounds.bottom - vOffset - params.strokeWidth
                );
                rightDrawable.getPaint().setColor(0xFFFFFFFF);
                rightDrawable.draw(canvas);
                textPaint.setColor(params.backgroundColor);
                // The right text is centered in its area, measured back from the right padding.
                canvas.drawText(ellipsize(params.rightText, rightTextWidth), bounds.right - hOffset - params.paddingRight - (rightTextWidth / 2f), cy, textPaint);
                break;
            case 8:
                // two part, text color
                // left
                textPaint.setColor(params.textColor);
                // Type 8 draws the left text straight on the background, with no left segment.
                canvas.drawText(params.leftText, bounds.left + hOffset + params.paddingLeft + (leftTextWidth / 2f), cy, textPaint);
                // right
                rightDrawable.setBounds(
                        (int) (bounds.left + hOffset + params.paddingLeft + leftTextWidth + (params.gapWidth / 2f)),
                        bounds.top + vOffset + params.strokeWidth,
                        bounds.right - hOffset - params.strokeWidth,
                        bounds.bottom - vOffset - params.strokeWidth
                );
                // The right segment is filled with the text color and its text uses the background
                // color, so the right half inverts the left.
                rightDrawable.getPaint().setColor(params.textColor);
                rightDrawable.draw(canvas);
                textPaint.setColor(params.backgroundColor);
                canvas.drawText(ellipsize(params.rightText, rightTextWidth), bounds.right - hOffset - params.paddingRight - (rightTextWidth / 2f), cy, textPaint);
                break;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave transparent pixels, so the badge can never report itself as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the text paint takes the alpha; the background and segment drawables keep their own
        // paints.
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    /**
     * The comparison is strict, so digits exactly as wide as the area are also replaced.
     */
    private String formatCount(int count, int areaWidth) {
        String s = String.valueOf(count);
        if (textPaint.measureText(s) < areaWidth) {
            return s;
        } else {
            // Otherwise a fixed replacement string is drawn instead of the digits.
            return com.StringDecoder.decode(new byte[]{}, "");
        }
    }

    /**
     * Removes one character at a time from the end until the text plus ellipsis fits. Once the
     * text is empty it shortens the ellipsis instead, and stops when that is empty too. Every step
     * measures again, so cost grows with text length.
     */
    private String ellipsize(String s, int areaWidth) {
        if (textPaint.measureText(s) <= areaWidth) {
            return s;
        }

        String ellipsis = com.StringDecoder.decode(new byte[]{}, "");
        while (textPaint.measureText(s + ellipsis) > areaWidth) {
            if (s.length() > 0) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.length() == 0) {
                ellipsis = ellipsis.substring(0, ellipsis.length() - 1);
                if (ellipsis.length() == 0) {
                    break;
                }
            }
        }

        return s + ellipsis;
    }
}
