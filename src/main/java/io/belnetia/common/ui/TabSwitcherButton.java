/*
 * An image view whose image is a TabCountDrawable; setCount passes the number straight to it, and
 * the drawable redraws itself.
 */
package io.belnetia.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TabSwitcherButton extends AppCompatImageView {
    private void init() {
        countDrawable = new TabCountDrawable(getContext());
        setImageDrawable(countDrawable);
        setContentDescription(null);
    }

    public TabSwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void setCount(int count) {
        countDrawable.setCount(count);
    }

    private TabCountDrawable countDrawable;
}
