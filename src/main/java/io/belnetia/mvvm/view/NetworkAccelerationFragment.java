/*
 * Controls a network acceleration switch and shows the remaining data quota as text and as a
 * progress bar. View model outputs reach the screen through bindings set up in notifyCreated, with
 * updateProgress and updateState as the callbacks. Only a user press on the switch changes the
 * setting, and it may first show an interstitial that is gated by a flag on MainActivity. Sharing
 * to get more data, or a share-chooser event from EventBus, schedules a refresh of the remaining
 * data 3000 ms later. The fragment registers on EventBus at creation and unregisters on
 * destruction.
 */
package io.belnetia.mvvm.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.StringDecoder;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import io.belnetia.R;
import io.belnetia.app.MainActivity;
import io.belnetia.common.util.AdDisplayPolicy;
import io.belnetia.common.util.IntentHelper;
import io.belnetia.common.util.InterstitialAdManager;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.event.ChooserSelectedEvent;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.StorageViewModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@FragmentLayout(layoutId = R.layout.layout_network_acceleration_control, parentId = R.id.easyfragment_layout_content_container)
public class NetworkAccelerationFragment extends BaseStateFragment<StorageViewModel> {

    @ViewIdBinding(viewId = R.id.cb_switch)
    private CheckBox switchBox;
    @ViewIdBinding(viewId = R.id.tv_state)
    private TextView stateText;
    @ViewIdBinding(viewId = R.id.btn_get_more_free_data)
    private Button freeDataButton;
    @ViewIdBinding(viewId = R.id.pb_remaining_data)
    private ProgressBar remainingDataBar;

    @Override
    public void notifyCreated() {
        super.notifyCreated();

        // Registered here and unregistered in notifyDestroyed, so onShareChooserSelected receives
        // events only between those two calls.
        EventBus.getDefault().register(this);

        setToolbarTitle(getString(R.string.network_acceleration));
        getToolbar().inflateMenu(R.menu.ad_menu);
        // Every toolbar menu item triggers showAdOrNotify and is consumed.
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                InterstitialAdManager.getInstance().showAdOrNotify();
                return true;
            }
        });
        setToolbarNavigation(R.drawable.ic_arrow_back_white_24dp, this::onBackClicked);

        showContentIfHidden();
        // The remaining-data text view and both callbacks are bound under decoded keys before the
        // first refresh, so the refreshed values have somewhere to arrive.
        bindResource(StringDecoder.decode(
            new byte[]{},
            ""
        ), R.id.tv_remaining_data);
        bindCallback(StringDecoder.decode(
            new byte[]{},
            ""
        ), this::updateProgress);
        bindCallback(StringDecoder.decode(
            new byte[]{},
            ""
        ), this::updateState);
        getViewModel().refreshRemainingData();
        // updateState calls setChecked in code, which also fires this listener. onSwitchChanged
        // filters those calls out with isPressed.
        switchBox.setOnCheckedChangeListener(this::onSwitchChanged);
        freeDataButton.setText(R.string.share_to_get_more_free_data);
        setClickListenerById(R.id.btn_get_more_free_data, this::onGetMoreFreeDataClick);
    }

    private void onBackClicked(View view) {
        finish(true);
    }

    private void updateProgress(Integer data) {
        remainingDataBar.setProgress(data);
    }

    /**
     * Applies a state from the view model to both the label and the switch. setChecked here fires
     * onSwitchChanged, but isPressed is false, so the setting is not written back.
     */
    private void updateState(Boolean enabled) {
        setRunningState(enabled);
        switchBox.setChecked(enabled);
    }

    private void onSwitchChanged(CompoundButton button, boolean enabled) {
        // isPressed separates a user touch from setChecked calls made in code, so only real
        // presses reach the view model and the interstitial check.
        if (button.isPressed()) {
            showInterstitialOnce();

            getViewModel().setAccelerationEnabled(enabled);
            setRunningState(enabled);
        }
    }

    private void onGetMoreFreeDataClick(View view) {
        // The boolean returned by shareText decides. When it is false, the quota is set through
        // setQuotaByPeriod(2) and the data is refreshed 3000 ms later.
        if (!IntentHelper.shareText(getContext(), getString(R.string.gp_share_content, getContext().getPackageName()))) {
            ProxyManager.getInstance().setQuotaByPeriod(2);
            postDelayed(this::refreshAfterShare, 3000);
        }
    }

    private void refreshAfterShare() {
        getViewModel().refreshRemainingData();
    }

    /**
     * Running uses color_1AAD19 with the running text; stopped uses colorAccent with the stopped
     * text.
     */
    private void setRunningState(boolean isRunning) {
        stateText.setTextColor(isRunning ? getResources().getColor(R.color.color_1AAD19) : getResources().getColor(R.color.colorAccent));
        stateText.setText(isRunning ? R.string.running : R.string.stopped);
    }

    private void refreshRemainingData() {
        getViewModel().refreshRemainingData();
    }

    /**
     * Runs on the main thread and refreshes the remaining data 3000 ms after a share-chooser
     * selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareChooserSelected(ChooserSelectedEvent event) {
        postDelayed(this::refreshRemainingData, 3000L);
    }

    @Override
    public void notifyDestroyed() {
        super.notifyDestroyed();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * The cast requires the host to be a MainActivity. The interstitial shows only when
     * AdDisplayPolicy allows it and the activity flag is unset. The flag is set before showing, so
     * later presses in the same activity skip it.
     */
    private void showInterstitialOnce() {
        MainActivity activity = (MainActivity) getActivity();
        if (AdDisplayPolicy.shouldShowClickAd() && !activity.accelerationAdShown) {
            activity.accelerationAdShown = true;
            InterstitialAdManager.getInstance().showAdOrNotify();
        }
    }
}
