/*
 * Shows the intercepted video responses passed in the fragment arguments as a list that slides up
 * over a dimmed background. Each row shows a title, a size and a download button with a share hint
 * beside it, and a long press copies the row's first stream URL. Rows find their response through
 * the adapter position stored as the item view's tag, while the view model owns the item list and
 * starts downloads. Unknown sizes are fetched off the main thread and the item is published again
 * so its row rebinds.
 */
package io.belnetia.mvvm.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;
import com.fensadex.net.NetUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.belnetia.R;
import io.belnetia.analytics.DownloadManager;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.common.util.IntentHelper;
import io.belnetia.common.util.MiscUtils;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.MultiItemViewModel;

@FragmentLayout(layoutId = R.layout.fragment_video_info_list, parentId = R.id.easyfragment_layout_content_container)
public class VideoInfoListFragment extends BaseStateFragment<MultiItemViewModel> {
    /**
     * Argument key under which callers pass the array of InterceptedResponse parcelables;
     * notifyCreated requires it to be present.
     */
    public static final String ARG_VIDEO_INFOS = StringDecoder.decode(new byte[]{}, "");
    boolean showDownloadHint;

    @Override
    public void notifyCreated() {
        super.notifyCreated();

        View view = getView();
        view.setBackgroundColor(Color.TRANSPARENT);

        Object[] parcelables = getArguments().getParcelableArray(ARG_VIDEO_INFOS);
        // Copied element by element because the bundle hands back a Parcelable array, which cannot
        // be cast to InterceptedResponse[] as a whole.
        InterceptedResponse[] responses = new InterceptedResponse[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            responses[i] = (InterceptedResponse) parcelables[i];
        }

        getViewModel().setItems(responses);

        bindResource(StringDecoder.decode(new byte[]{}, ""), R.id.tv_title);

        String fireTestPackage = FirebaseRemoteConfig.getInstance().getString(StringDecoder.decode(new byte[]{}, ""));
        boolean fireTestInstalled = IntentHelper.isPackageInstalled(getContext(), StringDecoder.decode(new byte[]{}, ""));
        // The hint flag is set only when the remote config value names a package, the package
        // named by the decoded string is installed and the remote one is not; an empty config
        // value always leaves it false.
        showDownloadHint = !TextUtils.isEmpty(fireTestPackage) && fireTestInstalled && !IntentHelper.isPackageInstalled(getContext(), fireTestPackage);
        RecyclerViewBinding videoInfoBinding = new RecyclerViewBinding.Builder()
                .recyclerView(findViewById(R.id.rv_list))
                .layoutManager(new FixBugLinearLayoutManager(getContext()))
                .itemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL))
                .keyProvider((InterceptedResponse response) -> getVideoUrl(response))
                .onItemLongClickListener((View itemView, InterceptedResponse data, int position) -> onItemLongClick(itemView, data, position))
                .bindItem(R.layout.layout_video_info_item, this::bindDownloadButtons, this::bindVideoItem)
                .build();

        bindValue(StringDecoder.decode(new byte[]{}, ""), videoInfoBinding);

        // Published only after the binding is attached under its key, so the list receives the
        // items set above.
        getViewModel().publishItems();

        // Hidden until the enter animation makes it visible again.
        getView().setVisibility(View.INVISIBLE);
    }

    private static String getVideoUrl(InterceptedResponse response) {
        return response.streams.get(0).getUrls()[0];
    }

    /**
     * Copies the same first-stream URL used as the row key to the clipboard with an empty label,
     * then confirms with a short toast.
     */
    private boolean onItemLongClick(View view, InterceptedResponse data, int position) {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(StringDecoder.decode(new byte[]{}, ""));
        String url = data.streams.get(0).getUrls()[0];
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", url));
        Toast.makeText(getContext(), StringDecoder.decode(new byte[]{}, ""), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Listeners are set once per row view and read the position tag at click time, so they still
     * point at the right item after the row is rebound.
     */
    private void bindDownloadButtons(RecyclerView recyclerView, RecyclerViewBinding.ItemTarget itemTarget) {
        View shareHint = itemTarget.findView(R.id.iv_download_fire);
        shareHint.setOnClickListener(view -> onShareClicked(itemTarget, shareHint));

        View downloadButton = itemTarget.findView(R.id.iv_download);
        downloadButton.setOnClickListener(view -> onDownloadClicked(itemTarget, downloadButton));
    }

    private void onShareClicked(RecyclerViewBinding.ItemTarget itemTarget, View shareHint) {
        MiscUtils.showSpeedUpDialog(getContext(), (dialog, which) -> onShareConfirmed(itemTarget, shareHint, dialog, which), null);
    }

    private void onShareConfirmed(RecyclerViewBinding.ItemTarget itemTarget, View shareHint, DialogInterface dialog, int which) {
        String text = getString(R.string.gp_share_content, getContext().getPackageName());
        // When shareText reports failure, the row's item is downloaded with the flag set to true
        // and the row switches to its downloaded look; a successful share changes nothing here.
        if (!IntentHelper.shareText(getContext(), text)) {
            int position = (int) itemTarget.getItemView().getTag();
            InterceptedResponse response = getViewModel().getItem(position);
            getViewModel().startDownload(response, true);
            updateDownloadState((ImageView) itemTarget.findView(R.id.iv_download), shareHint, true);
        }
    }

    private void onDownloadClicked(RecyclerViewBinding.ItemTarget itemTarget, View downloadButton) {
        // The tag is the adapter position written by bindVideoItem, which the view model maps back
        // to the response.
        int position = (int) itemTarget.getItemView().getTag();
        InterceptedResponse response = getViewModel().getItem(position);
        boolean downloaded = DownloadManager.getInstance().isDownloaded(response, 0);
        // An item already downloaded opens DownloadFragment instead of starting a second download.
        if (downloaded) {
            DownloadFragment downloadFragment = new DownloadFragment();
            downloadFragment.addTo(getEasyActivity(), true);
        } else {
            getViewModel().startDownload(response, false);
            View shareHint = itemTarget.findView(R.id.iv_download_fire);
            // The icon flips to the downloaded state right away, without waiting on the download.
            updateDownloadState((ImageView) downloadButton, shareHint, true);
        }
    }

    private void bindVideoItem(RecyclerView recyclerView,
                               RecyclerViewBinding.BindingTarget target,
                               InterceptedResponse item,
                               int position) {
        target.getItemView().setTag(position);
        target.bind(R.id.tv_video_title, item.title);

        boolean downloaded = DownloadManager.getInstance().isDownloaded(item, 0);

        ImageView downloadButton = target.findView(R.id.iv_download);
        View shareHint = target.findView(R.id.iv_download_fire);
        updateDownloadState(downloadButton, shareHint, downloaded);

        // The size is looked up in the background when it isn't known yet.
        if (TextUtils.isEmpty(item.streams.get(0).getSize())) {
            target.bind(R.id.tv_video_size, getString(R.string.loading));
            // loadVideoSize runs on the io scheduler and its result reaches onVideoInfoLoaded on
            // the main thread; errors go to an empty consumer, so a failed lookup leaves the
            // loading text. The subscription is handed to runOnEvent together with
            // Disposable::dispose.
            runOnEvent(10, io.reactivex.Observable.just(item)
                    .map((io.reactivex.functions.Function<InterceptedResponse, InterceptedResponse>) VideoInfoListFragment::loadVideoSize)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onVideoInfoLoaded, io.reactivex.internal.functions.Functions.emptyConsumer()), io.reactivex.disposables.Disposable::dispose);
        } else {
            target.bind(R.id.tv_video_size, item.streams.get(0).getSize());
        }
    }

    /**
     * Blocks on a network header fetch for the first URL, so it must stay off the main thread. The
     * size is written into the stream in place, so the returned item is the same object with its
     * size set.
     */
    private static InterceptedResponse loadVideoSize(InterceptedResponse item) {
        StreamInfo streamInfo = item.streams.get(0);
        String urlSize = NetUtils.fetchHeader(streamInfo.getUrls()[0]);
        streamInfo.setSize(NetUtils.formatSize(NetUtils.parseLongSafe(urlSize)));
        return item;
    }

    private void onVideoInfoLoaded(InterceptedResponse item) {
        // Publishing the updated item rebinds its row; as long as the formatted size is not empty,
        // bindVideoItem then shows it instead of starting another lookup.
        getViewModel().publishItem(item);
    }

    /**
     * Downloaded rows show the view icon and hide the share hint; the others show the download
     * icon with the hint.
     */
    private void updateDownloadState(ImageView downloadIcon, View shareHint, boolean downloaded) {
        if (downloaded) {
            downloadIcon.setImageResource(R.drawable.ic_eye_24dp);
            shareHint.setVisibility(View.GONE);
        } else {
            shareHint.setVisibility(View.VISIBLE);
            downloadIcon.setImageResource(R.drawable.ic_file_download_red_24dp);
        }
    }

    @Override
    public boolean isSwipeable() {
        return false;
    }

    // Keeps taps on the content from reaching the background, which closes the list.
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean interceptEnter(View root, View surfaceView, final Animation.AnimationListener listener) {
        final View content = root.findViewById(R.id.layout_video_info_container);
        final View surface = (View) content.getParent();
        // Taps on the surrounding surface close the list.
        surface.setOnClickListener(this::onBackgroundClick);
        content.setOnTouchListener(VideoInfoListFragment::consumeTouch);
        // The start position needs the surface height, known only after layout, so the animation
        // begins on the first layout pass.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View surfaceView = getView();
                if (surfaceView == null) {
                    // Returns before removing the listener, so the animation waits for the next
                    // layout.
                    return;
                }
                surfaceView.setVisibility(View.VISIBLE);
                // setY puts the panel's top at the surface bottom, which sets its translation to
                // the surface height minus its layout top; e.g. 1920 and 1200 give 720, which is
                // animated back to 0 over 300 ms.
                content.setY(surface.getHeight());
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                content.animate()
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(createAnimatorListener(listener))
                        .setDuration(300).start();
                // Fades the black dim from 0 to 153 of 255 alpha alongside the slide; shifted into
                // the top byte, the final value gives 0x99000000.
                ValueAnimator animator = ValueAnimator.ofInt(0, 153);
                animator.setDuration(300);
                animator.addUpdateListener(animation -> {
                    int alpha = (int) animation.getAnimatedValue();
                    surface.setBackgroundColor(alpha << 24);
                });
                animator.start();
            }
        });
        // Asks for a layout pass so the listener above gets a chance to run.
        content.requestLayout();
        return true;
    }

    private void onBackgroundClick(View view) {
        finish(true);
    }

    @Override
    public boolean interceptExit(View root, View surfaceView, Animation.AnimationListener listener) {
        // Reverses the enter animation: the panel slides down by the surface height on an
        // accelerating curve while the dim fades from 153 to 0. Only the slide reports to the
        // framework listener.
        final View content = root.findViewById(R.id.layout_video_info_container);
        final View surface = (View) content.getParent();
        content.animate()
                .translationY(surface.getHeight())
                .setInterpolator(new AccelerateInterpolator())
                .setListener(createAnimatorListener(listener))
                .setDuration(300).start();
        ValueAnimator animator = ValueAnimator.ofInt(153, 0);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            int alpha = (int) animation.getAnimatedValue();
            surface.setBackgroundColor(alpha << 24);
        });
        animator.start();
        return true;
    }

    private Animator.AnimatorListener createAnimatorListener(Animation.AnimationListener listener) {
        // Forwards start and end of the slide to the framework's Animation.AnimationListener, with
        // null as there is no Animation object; cancel and repeat are dropped.
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                listener.onAnimationStart(null);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                listener.onAnimationEnd(null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }
}
