/*
 * Shows the browser tabs held by SelectionViewModel in a list that slides up over a dimmed
 * background, with actions to add, select and delete tabs. notifyCreated binds the list under a
 * decoded key and asks the view model to load the tabs. Selecting or adding a tab closes the
 * dialog, while deleting one leaves it open. Any EmptyEvent posted on the default EventBus while
 * the fragment exists refreshes the list. interceptEnter and interceptExit run their own slide and
 * fade animations and report start and end to the framework listener through
 * createAnimatorListener.
 */
package io.belnetia.mvvm.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;

import com.StringDecoder;

import io.belnetia.R;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.ui.DividerDrawable;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.event.EmptyEvent;
import io.belnetia.mvvm.view.base.BaseViewModelFragment;
import io.belnetia.mvvm.viewmodel.SelectionViewModel;
import io.belnetia.pojo.WebTab;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@FragmentContainer(containerId = R.layout.layout_dialog_tabs)
public class TabListDialogFragment extends BaseViewModelFragment<SelectionViewModel> {
    @ViewIdBinding(viewId = R.id.iv_new_tab)
    private View newTabButton;
    @ViewIdBinding(viewId = R.id.rv_tab_list)
    private RecyclerView tabList;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Paired with the unregister in onDestroy, so events arrive from creation until
        // destruction of the fragment, even while it is not visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the refresh and any list update it
     * causes happen there whatever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateList(EmptyEvent event) {
        getViewModel().refreshTabs();
    }

    @Override
    public void notifyCreated() {
        super.notifyCreated();
        newTabButton.setOnClickListener(this::onNewTabClicked);

        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(new DividerDrawable(getContext()));

        // Tab ids serve as item keys. bindDeleteAction wires the delete button of a row view, and
        // bindTabItem fills the row for each tab and puts the tab on that button's tag.
        RecyclerViewBinding tabListBinding = new RecyclerViewBinding.Builder()
                .recyclerView(tabList)
                .itemDecoration(decoration)
                .layoutManager(new FixBugLinearLayoutManager(getContext()))
                .keyProvider(WebTab::getTabId)
                .bindItem(R.layout.tab_list_item, this::bindDeleteAction, this::bindTabItem)
                .onItemClickListener(this::onTabSelected)
                .build();

        bindValue(StringDecoder.decode(new byte[]{}, ""), tabListBinding);

        getViewModel().loadTabs();
    }

    private void onNewTabClicked(View view) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), new String[0]);
        getViewModel().addTab(getActivity());
        finish(true);
    }

    private void bindDeleteAction(RecyclerView recyclerView, RecyclerViewBinding.ItemTarget target) {
        target.getItemView().findViewById(R.id.deleteAction)
                .setOnClickListener(this::onDeleteTab);
    }

    private void onDeleteTab(View view) {
        // The tag was set by bindTabItem, so it is the tab the row currently shows.
        WebTab item = (WebTab) view.getTag();
        getViewModel().removeTab(item);
    }

    private void bindTabItem(RecyclerView owner, RecyclerViewBinding.BindingTarget target, WebTab item, int position) {
        target.bind(R.id.textTab, item.getTitle());
        target.bind(R.id.faviconTab, item.getFavicon());
        target.findView(R.id.deleteAction).setTag(item);
        // Reference comparison: only the very object the view model holds as current is
        // highlighted.
        boolean isActive = getViewModel().getCurrentTab() == item;
        target.getItemView().setSelected(isActive);
    }

    private void onTabSelected(View view, WebTab item, int position) {
        getViewModel().selectTab(item);
        finish(true);
    }

    @Override
    public boolean isSwipeable() {
        return false;
    }

    // Keeps taps on the content from reaching the background, which closes the dialog.
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean interceptEnter(View root, View surfaceView, final Animation.AnimationListener listener) {
        final View content = root.findViewById(R.id.layout_content_container);
        ((View) content.getParent()).setOnClickListener(this::onBackClicked);
        content.setOnTouchListener(TabListDialogFragment::consumeTouch);
        // The slide needs the content's measured height, which is only known after layout, so the
        // animation starts from the first layout pass.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View surfaceView = getView();
                if (surfaceView == null) {
                    // Returns before removing the listener, so it is tried again on the next
                    // layout.
                    return;
                }
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                surfaceView.setVisibility(View.VISIBLE);
                // Animates the property named by the decoded key from the content's height down to
                // 0 over 300 ms.
                ObjectAnimator animator = ObjectAnimator.ofFloat(content, StringDecoder.decode(new byte[]{}, ""), new float[]{
                        content.getHeight(),
                        0
                });
                animator.setDuration(300);
                animator.addListener(createAnimatorListener(listener));
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(animation -> {
                    float ratio = animation.getAnimatedFraction();
                    // Dims the background from clear up to 153 of 255 alpha; shifted into the top
                    // byte with zero RGB it gives black, e.g. ratio 0.5 gives alpha 76, color
                    // 0x4C000000.
                    int alpha = (int) (ratio * 153);
                    surfaceView.setBackgroundColor(alpha << 24);
                });
                animator.start();
            }
        });
        return true;
    }

    private void onBackClicked(View view) {
        finish(true);
    }

    @Override
    public boolean interceptExit(View root, View surfaceView, Animation.AnimationListener listener) {
        // Runs the enter animation backwards: the property goes from 0 to the content's height and
        // the dim fades from 153 to 0, e.g. ratio 0.25 gives alpha 114.
        final View surface = getView();
        final View content = root.findViewById(R.id.layout_content_container);
        ObjectAnimator animator = ObjectAnimator.ofFloat(content, StringDecoder.decode(new byte[]{}, ""), new float[]{
                0, content.getHeight()
        });
        animator.setDuration(300);
        animator.addListener(createAnimatorListener(listener));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float ratio = animation.getAnimatedFraction();
            int alpha = (int) ((1 - ratio) * 153);
            surface.setBackgroundColor(alpha << 24);
        });
        animator.start();
        return true;
    }

    private Animator.AnimatorListener createAnimatorListener(Animation.AnimationListener listener) {
        // Bridges Animator callbacks to the framework's Animation.AnimationListener, passing null
        // because no Animation object exists; only start and end are forwarded.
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

    @Override
    protected String getScreenName() {
        return null;
    }
}
