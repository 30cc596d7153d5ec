/*
 * Shows the streams of one intercepted video as a bottom panel that slides up over a dimmed
 * backdrop. Each stream gets a list row with download and share actions. notifyCreated hands the
 * parcelled InterceptedResponse to DetailViewModel, binds the thumbnail, title, duration and
 * stream list to view-model keys, then calls load(). The view stays INVISIBLE until the layout
 * listener in interceptEnter reveals it and animates it in. bindItem stores each row's position as
 * the item view's tag, and the click handlers read it back to pick the stream. Rows with no size
 * start a background header lookup whose result returns through publishEntry.
 */
package io.belnetia.mvvm.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;
import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;
import com.fensadex.net.NetUtils;
import io.belnetia.R;
import io.belnetia.analytics.DownloadManager;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.common.util.IntentHelper;
import io.belnetia.common.util.MiscUtils;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.DetailViewModel;

@FragmentLayout(layoutId = R.layout.fragment_video_info, parentId = R.id.easyfragment_layout_content_container)
public class VideoInfoFragment extends BaseStateFragment<DetailViewModel> {

	/**
	 * Bundle key under which the caller must put the parcelable InterceptedResponse that
	 * notifyCreated reads.
	 */
	public static final String ARG_VIDEO = StringDecoder.decode(new byte[]{}, "");

	@Override
	public boolean isSwipeable() {
		return false;
	}

	@Override
	public void notifyCreated() {
		super.notifyCreated();
		// A transparent background lets the backdrop dimmed in interceptEnter show around the
		// panel.
		getView().setBackgroundColor(0);
		final InterceptedResponse intercepted = getArgs().getParcelable(ARG_VIDEO);
		// The video info is set before any binding or load(), since bindItem and the click
		// handlers read it back through getVideoInfo().
		getViewModel().setVideoInfo(intercepted);
		bindResource(StringDecoder.decode(new byte[]{}, ""), R.id.iv_thumbnail);
		bindResource(StringDecoder.decode(new byte[]{}, ""), R.id.tv_title);
		bindResource(StringDecoder.decode(new byte[]{}, ""), R.id.tv_duration);

		// Rows are inflated from layout_video_info_item. bindItemButtons attaches the click
		// listeners and bindItem fills each row from its StreamInfo.
		final RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
				.recyclerView(findView(R.id.rv_list))
				.layoutManager(new FixBugLinearLayoutManager(getContext()))
				.itemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL))
				.keyProvider(VideoInfoFragment::getFirstUrl)
				.bindItem(R.layout.layout_video_info_item, this::bindItemButtons, this::bindItem)
				.build();
		bindValue(StringDecoder.decode(new byte[]{}, ""), binding);
		getViewModel().load();
		// Kept hidden until the parent has been measured, so the panel is not seen at rest before
		// it slides in.
		getView().setVisibility(View.INVISIBLE);
	}

	/**
	 * Supplies the first URL of an entry to the list binding's keyProvider. An entry whose URL
	 * array is empty makes this throw ArrayIndexOutOfBoundsException.
	 */
	private static String getFirstUrl(StreamInfo entry) {
		return entry.getUrls()[0];
	}

	/**
	 * The listeners read the row's tag at click time rather than capturing a position, so a
	 * recycled row acts on the stream it currently shows.
	 */
	private void bindItemButtons(final RecyclerView recyclerView, final RecyclerViewBinding.ItemTarget holder) {
		holder.getView(R.id.iv_download_fire).setOnClickListener(v -> onShareClicked(holder, v));
		holder.getView(R.id.iv_download).setOnClickListener(v -> onDownloadClicked(holder, v));
	}

	/**
	 * The listener given to showSpeedUpDialog leads to onShareConfirmed with the same row and
	 * button. Null is passed as the dialog's other argument.
	 */
	private void onShareClicked(final RecyclerViewBinding.ItemTarget holder, final View v) {
		MiscUtils
				.showSpeedUpDialog(getContext(),
						(dialog, which) -> onShareConfirmed(holder, v, dialog, which),
						null);
	}

	/**
	 * When shareText returns false, this downloads the stream at the row's tagged index with the
	 * flag true and switches the row to the downloaded look. Here v is the share button, which
	 * that look hides.
	 */
	private void onShareConfirmed(final RecyclerViewBinding.ItemTarget holder, final View v, DialogInterface dialog, int which) {
		if (!IntentHelper.shareText(getContext(), getString(R.string.gp_share_content, getContext().getPackageName()))) {
			final int index = (int)holder.getItemView().getTag();
			getViewModel().startDownload(getViewModel().getVideoInfo().streams.get(index), true);
			updateDownloadIcon((ImageView)holder.getView(R.id.iv_download), v, true);
		}
	}

	/**
	 * If DownloadManager already reports the stream as downloaded, this opens DownloadFragment
	 * instead. Otherwise it starts the download with the flag false and switches the icons at
	 * once, before the download finishes.
	 */
	private void onDownloadClicked(final RecyclerViewBinding.ItemTarget holder, final View v) {
		final int index = (int)holder.getItemView().getTag();
		if (DownloadManager.getInstance().isDownloaded(getViewModel().getVideoInfo(), index)) {
			final DownloadFragment f = new DownloadFragment();
			f.addTo(getEasyActivity(), true);
		} else {
			getViewModel().startDownload(getViewModel().getVideoInfo().streams.get(index), false);
			updateDownloadIcon((ImageView)v, holder.getView(R.id.iv_download_fire), true);
		}
	}

	/**
	 * Example title: resolution 720p with null quality and null container gives 720p, shown as
	 * 720P. A quality or container is appended after its separator string. An empty result falls
	 * back to a fixed title from StringDecoder.
	 */
	private void bindItem(final RecyclerView recyclerView, final RecyclerViewBinding.BindingTarget holder, final StreamInfo entry, final int position) {
		String filename = entry.getResolution();
		if (entry.getQuality() != null) {
			if (!TextUtils.isEmpty(filename)) {
				filename = filename + StringDecoder.decode(new byte[]{}, "");
			}
			filename = filename + entry.getQuality();
		}
		if (entry.getContainer() != null) {
			filename = filename + StringDecoder.decode(new byte[]{}, "") + entry.getContainer();
		}
		String title = filename;
		if (TextUtils.isEmpty(title)) {
			title = StringDecoder.decode(new byte[]{}, "");
		}
		holder.setText(R.id.tv_video_title, title.toUpperCase());

		if (TextUtils.isEmpty(entry.getSize())) {
			holder.setText(R.id.tv_video_size, getString(R.string.loading));
			// size is not known yet, look it up in the background
			runOnEvent(10, io.reactivex.Observable
					.just(entry)
					.map(new io.reactivex.functions.Function<StreamInfo, StreamInfo>() {
						@Override
						public StreamInfo apply(StreamInfo streamInfo) throws Exception {
							// Runs on an io thread. The header fetched for the first URL goes
							// through parseLongSafe and formatSize, and setSize stores the result
							// on this same entry object. A later bind of that object therefore
							// takes the else branch and starts no second lookup. Errors reach an
							// empty consumer, which leaves the loading text in place.
							final String url = streamInfo.getUrls()[0];
							streamInfo.setSize(NetUtils.formatSize(NetUtils.parseLongSafe(NetUtils.fetchHeader(url))));
							return streamInfo;
						}
					})
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(info -> onSizeLoaded(info), io.reactivex.internal.functions.Functions.emptyConsumer()), io.reactivex.disposables.Disposable::dispose);
		} else {
			holder.setText(R.id.tv_video_size, entry.getSize());
		}
		// The click handlers unbox this tag as an int index, so it must hold the current position
		// before any click.
		holder.getItemView().setTag(position);
		final boolean downloaded = DownloadManager.getInstance().isDownloaded(getViewModel().getVideoInfo(), position);
		final ImageView downloadButton = holder.getView(R.id.iv_download);
		final View fireButton = holder.getView(R.id.iv_download_fire);
		updateDownloadIcon(downloadButton, fireButton, downloaded);
	}

	private void onSizeLoaded(final StreamInfo entry) {
		getViewModel().publishEntry(entry);
	}

	/**
	 * A downloaded row shows the eye icon and hides the share button. Any other row shows the
	 * download icon with the share button visible.
	 */
	private void updateDownloadIcon(final ImageView ivDownload,
									final View vDownloadFire,
									final boolean downloaded) {
		if (downloaded) {
			ivDownload.setImageResource(R.drawable.ic_eye_24dp);
			vDownloadFire.setVisibility(View.GONE);
		} else {
			vDownloadFire.setVisibility(View.VISIBLE);
			ivDownload.setImageResource(R.drawable.ic_file_download_red_24dp);
		}
	}

	@Override
	public boolean interceptEnter(final View rootRef, final View container, final Animation.AnimationListener listener) {
		final View panel = rootRef.findViewById(R.id.layout_video_info_container);
		final View parent = (View)panel.getParent();
		// Tapping the backdrop outside the panel calls finish(true). The panel consumes every
		// touch, so taps on it never reach the backdrop's listener.
		parent.setOnClickListener(this::onBackgroundClick);
		panel.setOnTouchListener(VideoInfoFragment::consumeTouch);

		// Waits for a layout pass so parent.getHeight() is known before the panel is placed.
		panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final View view = VideoInfoFragment.this.getView();
				// The fragment's view may already be gone when layout happens; in that case
				// nothing is revealed or animated.
				if (view == null) {
					return;
				}
				view.setVisibility(View.VISIBLE);

				// slide the panel up from below while dimming the backdrop
				panel.setY(parent.getHeight());
				// Removing the listener on its first call stops later layouts from restarting the
				// slide.
				panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				panel.animate()
						.translationY(0)
						.setInterpolator(new DecelerateInterpolator())
						.setListener(toAnimatorListener(listener))
						.setDuration(300L)
						.start();
				// Over the same 300 ms as the slide, the backdrop alpha rises from 0 to 0x99.
				final ValueAnimator animator = ValueAnimator.ofInt(0, 0x99);
				animator.setDuration(300L);
				animator.addUpdateListener(animation -> setBackgroundAlpha(parent, animation));
				animator.start();
			}

			// Uses the same alpha conversion as the static setBackgroundAlpha below.
			private void setBackgroundAlpha(final View view, final ValueAnimator animation) {
				final int alpha = (int)animation.getAnimatedValue();
				final int a = alpha << 24;
				view.setBackgroundColor(a);
			}
		});
		// Forces the layout pass that fires the listener above.
		panel.requestLayout();
		return true;
	}

	private void onBackgroundClick(final View view) {
		finish(true);
	}

	private static boolean consumeTouch(final View view, final MotionEvent motionEvent) {
		return true;
	}

	/**
	 * Reverses interceptEnter: the panel accelerates down by the parent's height while the
	 * backdrop alpha falls from 0x99 to 0 over 300 ms. Only the slide reports to the caller's
	 * listener.
	 */
	@Override
	public boolean interceptExit(final View rootRef, final View container, final Animation.AnimationListener listener) {
		final View panel = rootRef.findViewById(R.id.layout_video_info_container);
		final View parent = (View)panel.getParent();

		panel.animate()
				.translationY(parent.getHeight())
				.setInterpolator(new AccelerateInterpolator())
				.setListener(toAnimatorListener(listener))
				.setDuration(300L)
				.start();
		final ValueAnimator animator = ValueAnimator.ofInt(0x99, 0x00);
		animator.setDuration(300L);
		animator.addUpdateListener(animation -> setBackgroundAlpha(parent, animation));
		animator.start();
		return true;
	}

	/**
	 * Shifts the animated value into the alpha byte of a black colour. For example, 0x99 becomes
	 * 0x99000000, black at 153/255, about 60% opacity.
	 */
	private static void setBackgroundAlpha(final View view, final ValueAnimator animation) {
		final int alpha = (int)animation.getAnimatedValue();
		final int a = alpha << 24;
		view.setBackgroundColor(a);
	}

	/**
	 * Adapts Animation.AnimationListener to a property animator. Start and end are forwarded with
	 * a null Animation argument, so the listener must not use it. Cancel and repeat are not
	 * forwarded.
	 */
	private Animator.AnimatorListener toAnimatorListener(final Animation.AnimationListener listener) {
		return new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(final Animator animation) {
				listener.onAnimationStart(null);
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				listener.onAnimationEnd(null);
			}

			@Override
			public void onAnimationCancel(final Animator animation) {

			}

			@Override
			public void onAnimationRepeat(final Animator animation) {

			}
		};
	}

}
