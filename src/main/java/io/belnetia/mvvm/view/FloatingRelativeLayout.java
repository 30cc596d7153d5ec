/*
 * A RelativeLayout that the user can drag around inside its parent and that snaps to the nearer
 * side edge when released. onMeasure derives the drag bounds from the parent's measured size.
 * onInterceptTouchEvent decides when a touch becomes a drag and takes it from the children, and
 * onTouchEvent then moves the view and starts the snap. After a snap the view waits three seconds,
 * then shrinks and dims; scheduleRestore brings it back with a short horizontal wiggle before the
 * same fade timer starts again. Both scheduling methods clear the fade and restore runnables
 * before posting, so at most one timer is queued at a time.
 */
package io.belnetia.mvvm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.StringDecoder;

import io.belnetia.common.util.UiUtils;

public class FloatingRelativeLayout extends RelativeLayout
{
	/**
	 * Raw screen coordinates of the last processed touch point. onTouchEvent overwrites them on
	 * every move, so each offset is measured from the previous event rather than from the first
	 * press.
	 */
	private float downRawX, downRawY;
	private boolean dragging;

	/**
	 * Allowed range for getX() and getY(), recomputed on each measure pass. They stay zero until a
	 * measure runs with a parent, and until then the clamps pin the view at 0,0 while it is
	 * dragged.
	 */
	private int minX, minY, maxX, maxY;
	private int parentWidth, parentHeight;

	private final String logTag = StringDecoder.decode(new byte[]{}, "");


	private BounceInterpolator bounceInterpolator = new BounceInterpolator();
	private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	/**
	 * Four full sine cycles; CycleInterpolator ends back at zero, so the wiggle's offset returns
	 * to where it started.
	 */
	private CycleInterpolator cycleInterpolator = new CycleInterpolator(4f);
	/**
	 * Posted by scheduleFade.
	 */
	private Runnable fadeRunnable = new Runnable() {
		@Override
		public void run() {
			fade();
		}
	};
	/**
	 * Posted by scheduleRestore.
	 */
	private Runnable restoreRunnable = new Runnable() {
		@Override
		public void run() {
			bounceIn();
		}
	};


	public FloatingRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public FloatingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {

			parentHeight = parent.getMeasuredHeight();
			parentWidth = parent.getMeasuredWidth();
			// Example: a 1080 px parent and a 150 px view give maxX 930, where the view's right
			// edge meets the parent's right edge. minY and maxY keep 60 dp clear at the top and 50
			// dp at the bottom.
			maxX = parentWidth - getMeasuredWidth();
			maxY = parentHeight - getMeasuredHeight() - UiUtils.dpToPx(getContext(), 50);
			minY = UiUtils.dpToPx(getContext(), 60);
			minX = 0;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag has started, every later move is taken from the children and routed to
		// onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && dragging) {
			return true;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawY = (int) ev.getRawY();
				downRawX = (int) ev.getRawX();
				dragging = false;

				// Any press restores full size and opacity and cancels a pending fade, even if it
				// turns out to be a tap on a child.
				show();
				Log.d(logTag, StringDecoder.decode(new byte[]{}, ""));
				break;

			case MotionEvent.ACTION_MOVE:
				int moveX = (int) ev.getRawX();
				int moveY = (int) ev.getRawY();
				float distance = (float) Math.sqrt(Math.pow(Math.abs(moveX - downRawX), 2) + Math.pow(Math.abs(moveY - downRawY), 2));
				// Threshold in pixels on the straight-line distance from the press point. For
				// example, a move of 2 px right and 2 px down gives about 2.83, which counts as a
				// drag.
				if (distance > 2) {
					dragging = true;
				}
				Log.d(logTag, StringDecoder.decode(new byte[]{}, ""));
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				dragging = false;
				Log.d(logTag, StringDecoder.decode(new byte[]{}, ""));
				break;
		}
		// Returning true makes the framework cancel the child's gesture and deliver the rest of it
		// to this view's onTouchEvent.
		return dragging ? dragging : super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = event.getRawX();
				downRawY = event.getRawY();

				Log.d(logTag, StringDecoder.decode(new byte[]{}, ""));
				break;

			case MotionEvent.ACTION_MOVE:
				// 计算偏移量，刷新视图
				float offsetX = event.getRawX() - downRawX;
				float offsetY = event.getRawY() - downRawY;
				float currentX = getX();
				float currentY = getY();
				// 在当前left、top、right、bottom的基础上加上偏移量
				float finalX = currentX + offsetX;
				float finalY = currentY + offsetY;

				// Clamping keeps the view inside the bounds from onMeasure; with maxX 930,
				// currentX 920 and an offset of 25, finalX 945 becomes 930.
				if (finalX <= minX) {
					finalX = minX;
				} else if (finalX >= maxX) {
					finalX = maxX;
				}
				if (finalY <= minY) {
					finalY = minY;
				} else if (finalY >= maxY) {
					finalY = maxY;
				}

				setX(finalX);
				setY(finalY);

				// Resetting the reference point makes the next offset incremental; without it, the
				// whole displacement since the press would be added again on every move.
				downRawX = event.getRawX();
				downRawY = event.getRawY();

				Log.d(logTag, StringDecoder.decode(new byte[]{}, "")
						+ offsetX + StringDecoder.decode(new byte[]{}, "") + offsetY + StringDecoder.decode(new byte[]{}, "") + currentX + StringDecoder.decode(new byte[]{}, "") + currentY
						+ StringDecoder.decode(new byte[]{}, "") + finalX
						+ StringDecoder.decode(new byte[]{}, "") + finalY);
				break;

			case MotionEvent.ACTION_UP:
				// downRawX now holds the last finger position in screen coordinates, compared with
				// half the parent's width. With a 1080 px parent, a release at x 400 snaps to 0
				// and one at 700 snaps to maxX.
				if (downRawX < (parentWidth / 2)) {
					slideTo(0);
				} else {
					slideTo(maxX);
				}
				dragging = false;

				Log.d(logTag, StringDecoder.decode(new byte[]{}, ""));
				break;
		}
		// Reports the event as handled only while the drag flag is set; otherwise the layout's
		// default handling decides.
		return dragging ? dragging : super.onTouchEvent(event);
	}


	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Drops the queued fade and restore callbacks so none of them runs after the view leaves
		// the window.
		removeCallbacks(fadeRunnable);
		removeCallbacks(restoreRunnable);
	}



	private void slideTo(int x) {
		removeCallbacks(fadeRunnable);
		removeCallbacks(restoreRunnable);

		// Cancelling first stops any running show or fade, so the snap starts from the current
		// state; its end action then starts the fade timer.
		animate().cancel();
		animate().x(x)
				.setDuration(500)
				.setInterpolator(bounceInterpolator)
				.withEndAction(() -> onSlideEnd())
				.start();
	}
	private void onSlideEnd() {

        scheduleFade();
	}

	public void show() {

		removeCallbacks(fadeRunnable);
		removeCallbacks(restoreRunnable);

		animate().cancel();
		animate().alpha(1f)
				.scaleX(1f)
				.scaleY(1f)
				.setDuration(400)
				.setInterpolator(decelerateInterpolator)
				.start();
	}
	/**
	 * Dims and shrinks to 70 percent; only show or bounceIn bring the view back to full size.
	 */
	private void fade() {
		animate().cancel();
		animate().alpha(0.7f)
				.scaleX(0.7f)
				.scaleY(0.7f)
				.setDuration(400)
				.setInterpolator(decelerateInterpolator)
				.start();
	}
		/**
		 * Runs from restoreRunnable. After the 300 ms restore, the wiggle plays, and its end
		 * action queues the next fade.
		 */
		public void bounceIn() {
			animate().cancel();
			animate().alpha(1f)
					.scaleX(1f)
					.scaleY(1f)
					.setDuration(300)
					.setInterpolator(decelerateInterpolator)
					.withEndAction(() -> wiggle())
					.start();
		}
		private void wiggle() {
			animate().translationXBy(10)
					.setDuration(500)
					.setInterpolator(cycleInterpolator)
					.withEndAction(() -> onWiggleEnd())
					.start();
		}
		private void onWiggleEnd() {
            scheduleFade();
        }

        /**
         * Queues the restore one second later, replacing any pending fade or restore.
         */
        public void scheduleRestore() {
        removeCallbacks(restoreRunnable);
        removeCallbacks(fadeRunnable);

        postDelayed(restoreRunnable, 1000);
	}
	private void scheduleFade() {
        removeCallbacks(fadeRunnable);
        removeCallbacks(restoreRunnable);

        postDelayed(fadeRunnable, 3000);
	}
}
