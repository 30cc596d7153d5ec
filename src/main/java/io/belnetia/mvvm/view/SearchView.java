/*
 * An autocomplete text field that shows its suggestion list when focused or tapped, whatever the
 * length of its text, and reports taps on its left and right compound drawables to a single
 * listener. A tap on a drawable is consumed whole, so the text field's own handling never sees it.
 */
package io.belnetia.mvvm.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class SearchView extends AppCompatAutoCompleteTextView
{
	private OnRightDrawableClickListener rightDrawableListener;


	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public void setOnRightDrawableClickListener(OnRightDrawableClickListener listener) {
		rightDrawableListener = listener;
	}


	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Refiltering with the current text on focus gain refreshes the suggestions; because
		// enoughToFilter always returns true, this also runs when the text is empty.
		if (focused && getFilter() != null) {
			performFiltering(getText(), 0);
		}
	}



	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:

				// Index 0 of getCompoundDrawables is the left drawable; its hit area spans the
				// left padding plus the drawable's intrinsic width.
				Drawable drawable = getCompoundDrawables()[0];
				if (drawable != null && event.getX() < getPaddingLeft() + drawable.getIntrinsicWidth()) {

					if (event.getAction() == MotionEvent.ACTION_UP && rightDrawableListener != null) {
						rightDrawableListener.onClick(this, 0);
					}
					// Both down and up are consumed, so the text field does not move the cursor;
					// only the up event fires the listener, with position 0.
					return true;
				}

				drawable = getCompoundDrawables()[2];
				// Index 2 is the right drawable. A width of 600, right padding of 16 and a 48 px
				// drawable give a hit area for x above 536, and the listener gets position 2.
				if (drawable != null && event.getX() > getWidth() - getPaddingRight() - drawable.getIntrinsicWidth()) {

					if (event.getAction() == MotionEvent.ACTION_UP && rightDrawableListener != null) {
						rightDrawableListener.onClick(this, 2);
					}
					return true;
				}

				// A plain tap opens the list if it is not already showing, and the tap still
				// reaches the default handling below.
				if (event.getAction() == MotionEvent.ACTION_UP && getFilter() != null && isPopupShowing() == false) {
					showDropDown();
				}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean enoughToFilter() {
		// Ignoring the threshold lets filtering and the dropdown run at any text length, including
		// none.
		return true;
	}

	public interface OnRightDrawableClickListener {
		void onClick(View view, int position);
	}
}
