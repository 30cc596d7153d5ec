/*
 * Hosts the app's fragments, beginning with BrowserFragment, and sets up ads, remote config and
 * the proxy in onCreate. Each onStart and onNewIntent runs the same three intent handlers in a
 * fixed order. The notification action may open DownloadFragment, a bundle extra may restore a URL
 * in the browser, and the data URI may open a link or start a download. A 30-second timer runs
 * only while a rate or share prompt is due and shows at most one dialog per tick once the proxy
 * has carried enough traffic.
 */
package io.belnetia.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.EasyFragmentActivity;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.LogHelper;
import com.fensadex.StreamInfo;
import com.google.android.gms.ads.MobileAds;

import io.belnetia.R;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.analytics.DownloadManager;
import io.belnetia.analytics.RequestOptions;
import io.belnetia.common.util.AdDisplayPolicy;
import io.belnetia.common.util.InterstitialAdManager;
import io.belnetia.common.util.IntentHelper;
import io.belnetia.common.util.NetworkUtils;
import io.belnetia.common.util.PreferenceStore;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.common.util.ResultCache;
import io.belnetia.common.util.SocialAppOpener;
import io.belnetia.mvvm.view.BrowserFragment;
import io.belnetia.mvvm.view.DownloadFragment;
import io.belnetia.pojo.BookmarkManager;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class MainActivity extends EasyFragmentActivity {
    /**
     * The intent extra key and value that handleNotificationIntent compares to decide whether to
     * open the downloads screen.
     */
    public static final String EXTRA_ACTION = StringDecoder.decode(new byte[]{}, "");
    public static final String ACTION_SHOW_DOWNLOADS = StringDecoder.decode(new byte[]{}, "");
    public boolean downloadsAdShown;
    public boolean accelerationAdShown;

    /**
     * Each prompt has a done flag, which stops it for good, and a last-prompt time, which holds it
     * back for a day after being shown.
     */
    private static final String KEY_RATE_DONE = StringDecoder.decode(new byte[]{}, "");
    private static final String KEY_RATE_PROMPT_TIME = StringDecoder.decode(new byte[]{}, "");
    private static final String KEY_SHARE_DONE = StringDecoder.decode(new byte[]{}, "");
    private static final String KEY_SHARE_PROMPT_TIME = StringDecoder.decode(new byte[]{}, "");

    /**
     * Set only when startPromptTimer finds a prompt due; it stays null otherwise and is nulled
     * when the timer disposes itself, hence the null check in onDestroy.
     */
    private Disposable timerSubscription;

    /**
     * Wall-clock times of the latest onResume and onPause; markLongAbsence subtracts them to judge
     * how long the user was away.
     */
    private long resumeTime;
    private long pauseTime;

    /**
     * The dialog flags keep a tick from stacking a second prompt over one on screen; resumed keeps
     * prompts from appearing while the activity is paused.
     */
    private boolean rateDialogShowing;
    private boolean resumed;
    private boolean shareDialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentHelper().configureTransitions();
        getFragmentHelper().configureBackStack();
        getFragmentHelper().setAnimationDuration(350);

        // Runs on every onCreate, so a recreated activity is counted again.
        AdDisplayPolicy.incrementLaunchCount();

        MobileAds.initialize(this, getString(R.string.ad_app_id));
        InterstitialAdManager.getInstance().loadAd(this);

        // A recreated activity restores its fragments from saved state, so the browser is added
        // only on first creation to avoid a second copy.
        if (savedInstanceState == null) {
            new BrowserFragment().addTo(this, false);
        }

        // Cache expiry of 300 seconds; activation on success makes the fetched values visible to
        // later getString calls, such as the share description.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetch(300L).addOnSuccessListener(result -> activateRemoteConfig(result));

        // The proxy runs if it is already enabled, or if the operator name, lower-cased, contains
        // any of five fixed substrings; only that second case shows the notice dialog.
        boolean needProxy = ProxyManager.getInstance().isEnabled();
        if (!needProxy) {
            String operatorName = NetworkUtils.getOperatorName(this);
            // A null or empty operator name skips the check, leaving needProxy false and the proxy
            // off.
            if (!TextUtils.isEmpty(operatorName)) {
                String operatorNameLower = operatorName.toLowerCase();
                if (operatorNameLower.contains(StringDecoder.decode(new byte[]{}, ""))
                        || operatorNameLower.contains(StringDecoder.decode(new byte[]{}, ""))
                        || operatorNameLower.contains(StringDecoder.decode(new byte[]{}, ""))
                        || operatorNameLower.contains(StringDecoder.decode(new byte[]{}, ""))
                        || operatorNameLower.contains(StringDecoder.decode(new byte[]{}, ""))) {
                    needProxy = true;
                }
                // The dialog cannot be cancelled; its OK button does nothing but dismiss it.
                if (needProxy) {
                    new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, ""))
                            .setMessage(StringDecoder.decode(new byte[]{}, "") + operatorName + StringDecoder.decode(new byte[]{}, "") + operatorName + StringDecoder.decode(new byte[]{}, ""))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> noOp(dialog, which))
                            .show();
                }
            }
        }
        if (needProxy) {
            ProxyManager.getInstance().start();
        }

        startPromptTimer();
    }

    private static void activateRemoteConfig(Void result) {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same order as onStart.
        handleNotificationIntent(intent);
        handleBundleExtra(intent);
        handleDeepLink(intent);
    }

    /**
     * For the app's own scheme and host, the url query parameter is opened in the browser. If a
     * video URL parameter is also present, a download is started with one stream built from that
     * URL, its title and container type. Two other schemes open the whole URI as a link.
     */
    private void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            if (StringDecoder.decode(new byte[]{}, "").equalsIgnoreCase(uri.getScheme())
                    && StringDecoder.decode(new byte[]{}, "").equalsIgnoreCase(uri.getHost())) {
                String url = uri.getQueryParameter(StringDecoder.decode(new byte[]{}, ""));
                if (!TextUtils.isEmpty(url)) {
                    BookmarkManager.getInstance().open(this, url);
                    String videoUrl = uri.getQueryParameter(StringDecoder.decode(new byte[]{}, ""));
                    if (!TextUtils.isEmpty(videoUrl)) {
                        String videoTitle = uri.getQueryParameter(StringDecoder.decode(new byte[]{}, ""));
                        String videoType = uri.getQueryParameter(StringDecoder.decode(new byte[]{}, ""));
                        InterceptedResponse response = new InterceptedResponse(url, videoTitle, null);
                        StreamInfo streamInfo  = new StreamInfo();
                        streamInfo.setContainer(videoType)
                                .setUrls(new String[]{videoUrl});
                        response.streams.add(streamInfo);
                        // Index 0 selects the single stream just added.
                        DownloadManager.getInstance().start(response, 0, new RequestOptions(false));
                        new DownloadFragment().addTo(this, false);
                    }
                } else {
                    // empty url case
                    BookmarkManager.getInstance().setPending(null);
                }
            } else if (StringDecoder.decode(new byte[]{}, "").equalsIgnoreCase(uri.getScheme())
                    || StringDecoder.decode(new byte[]{}, "").equalsIgnoreCase(uri.getScheme())) {
                String url = uri.toString();
                BookmarkManager.getInstance().open(this, url);
            }
            // onStart re-reads getIntent(), so the data is cleared to stop the same link from
            // being opened again on every restart.
            intent.setData(null);
        }
    }

    /**
     * Takes a nested bundle under one key, falling back to the intent's top-level extras. When the
     * restore key is present, its URL is copied into a fresh bundle and the key is removed from
     * the intent, so a later onStart does not restore again. The URL is logged, cut to 100
     * characters.
     */
    private void handleBundleExtra(Intent intent) {
        Bundle bundle = intent.getBundleExtra(StringDecoder.decode(new byte[]{}, ""));
        if (bundle == null) {
            bundle = intent.getExtras();
        } else {
            intent.removeExtra(StringDecoder.decode(new byte[]{}, ""));
        }
        Bundle restoreBundle = null;
        if (bundle != null) {
            if (bundle.containsKey(StringDecoder.decode(new byte[]{}, ""))) {
                restoreBundle = new Bundle();
                restoreBundle.putString(StringDecoder.decode(new byte[]{}, ""), bundle.getString(StringDecoder.decode(new byte[]{}, "")));
                intent.removeExtra(StringDecoder.decode(new byte[]{}, ""));
            }
        }
        if (restoreBundle != null) {
            String url = restoreBundle.getString(StringDecoder.decode(new byte[]{}, ""));
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), LogHelper.truncate(url, 100));
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // If popTo finds no BrowserFragment to return to, the top fragment remains something
            // else and the instanceof check skips the restore.
            EasyFragment fragment = getFragmentHelper().getTopFragment();
            if (!(fragment instanceof BrowserFragment)) {
                getFragmentHelper().popTo(BrowserFragment.class, false, false);
                fragment = getFragmentHelper().getTopFragment();
            }
            if (fragment instanceof BrowserFragment) {
                ((BrowserFragment) fragment).restoreUrl(restoreBundle);
            }
        }
    }

    // starts a periodic check for showing the rate or share prompt
    private void startPromptTimer() {
        // If neither prompt is due at start, no timer is created for this activity's lifetime.
        boolean showRateDialog = shouldShowRatePrompt();
        boolean showShareDialog = shouldShowSharePrompt();
        if (!showRateDialog && !showShareDialog) {
            return;
        }
        // The first tick comes 30 seconds after subscription, then every 30 seconds.
        timerSubscription = Observable.interval(30L, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onPromptTimerTick(tick));
    }

    private void onPromptTimerTick(Long tick) {
        boolean showRateDialog = shouldShowRatePrompt();
        boolean showShareDialog = shouldShowSharePrompt();
        // Once both prompts are done or held back, the timer stops itself; a later due date needs
        // a new activity to start it again.
        if (!showShareDialog && !showRateDialog) {
            timerSubscription.dispose();
            timerSubscription = null;
        } else {
            if (rateDialogShowing || shareDialogShowing || !resumed) {
                return;
            }
            long usedTraffics = ProxyManager.getInstance().getUsedTraffic();
            // Thresholds are 1,572,864 bytes (1.5 MiB) for rating and 2,097,152 bytes (2 MiB) for
            // sharing. Rating wins whenever it is due and past its threshold. With both due and
            // 2.5 MiB used, the rate dialog shows. Sharing appears only when rating is not due.
            if (showRateDialog && usedTraffics > 1024 * 1024 * 1.5f) {
                showRateDialog();
            } else if (showShareDialog && usedTraffics > 1024 * 1024 * 2f) {
                String desc = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(StringDecoder.decode(new byte[]{}, ""));
                // A missing remote config description skips the share prompt on this tick; it is
                // checked again on the next one.
                if (!TextUtils.isEmpty(desc)) {
                    showShareDialog(desc);
                }
            }
        }
    }

    private void showShareDialog(String desc) {
        // The prompt time is stored before showing, so a decline still holds the prompt back for a
        // day.
        PreferenceStore.putLong(this, KEY_SHARE_PROMPT_TIME, System.currentTimeMillis());
        shareDialogShowing = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.gp_tell_your_friends)
                .setMessage(R.string.gp_share_description)
                .setCancelable(false)
                .setPositiveButton(R.string.gp_share_to_friend, (dialog, which) -> onShareConfirmed(desc, dialog, which))
                .setNegativeButton(getString(R.string.no), (dialog, which) -> onShareDeclined(dialog, which))
                .show();
    }

    private void onShareConfirmed(String desc, DialogInterface dialog, int which) {
        shareDialogShowing = false;
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""));
        try {
            IntentHelper.shareText(this, getString(R.string.gp_share_content, desc));
            // The done flag is set only when a share target was launched; if none exists, the
            // exception is caught and the prompt can return a day later.
            PreferenceStore.putBoolean(this, KEY_SHARE_DONE, true);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void onShareDeclined(DialogInterface dialog, int which) {
        shareDialogShowing = false;
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""));
    }

    private void showRateDialog() {
        // Stored before showing, so any answer holds the rate prompt back for a day.
        PreferenceStore.putLong(this, KEY_RATE_PROMPT_TIME, System.currentTimeMillis());
        rateDialogShowing = true;
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, ""))
                .setMessage(StringDecoder.decode(new byte[]{}, ""))
                .setCancelable(false)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, ""), (dialog, which) -> onRateConfirmed(dialog, which))
                .setNegativeButton(getString(R.string.no), (dialog, which) -> onRateDismissed(dialog, which))
                .show();
    }

    private void onRateConfirmed(DialogInterface dialog, int which) {
        rateDialogShowing = false;
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""));
        // Opens this app's own package page, then checks after 7 seconds, on RxJava's computation
        // scheduler, whether the user really left.
        SocialAppOpener.openInApp(this, getPackageName());

        Completable.complete().delay(7000, TimeUnit.MILLISECONDS).doOnComplete(() -> markLongAbsence(7000)).subscribe();
    }

    private void markLongAbsence(int delta) {
        // Negative means the user is still away, because pause is newer than resume. A value above
        // the delta means they stayed away longer than that. Paused at 1,000 and resumed at 10,000
        // gives 9,000, which is over 7,000, so rating is marked done. Returning at 5,000 gives
        // 4,000, which is not marked.
        long elapse = resumeTime - pauseTime;
        if (elapse < 0 || elapse > delta) {
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""));
            PreferenceStore.putBoolean(this, KEY_RATE_DONE, true);
        }
    }

    private void onRateDismissed(DialogInterface dialog, int which) {
        rateDialogShowing = false;
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, ""));
    }

    private boolean shouldShowRatePrompt() {
        if (PreferenceStore.getBoolean(this, KEY_RATE_DONE)) {
            return false;
        }
        long lastTime = PreferenceStore.getLong(this, KEY_RATE_PROMPT_TIME);
        // Due once a full day has passed since the last prompt: shown at T, it is due again from T
        // plus 86,400,000 ms.
        return lastTime + DateUtils.DAY_IN_MILLIS <= System.currentTimeMillis();
    }


    private boolean shouldShowSharePrompt() {
        if (PreferenceStore.getBoolean(this, KEY_SHARE_DONE)) {
            return false;
        }
        long lastTime = PreferenceStore.getLong(this, KEY_SHARE_PROMPT_TIME);
        return lastTime + DateUtils.DAY_IN_MILLIS <= System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.onActivityResumed(this);
        resumed = true;
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsLogger.onActivityPaused(this);
        resumed = false;
        pauseTime = System.currentTimeMillis();
    }

    private void handleNotificationIntent(Intent intent) {
        String data = intent.getStringExtra(EXTRA_ACTION);
        // No second DownloadFragment is pushed when one is already on top.
        if (data != null && data.equals(ACTION_SHOW_DOWNLOADS)
                && !(getFragmentHelper().getTopFragment() instanceof DownloadFragment)) {
            new DownloadFragment().addTo(this, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The handlers consume parts of the intent, clearing data and removing extras, so
        // replaying them on each start does not repeat those actions.
        handleNotificationIntent(getIntent());
        handleBundleExtra(getIntent());
        handleDeepLink(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResultCache.clear();
        InterstitialAdManager.getInstance().releaseAd();
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
    }

    /**
     * OK handler for the operator notice; the button only dismisses.
     */
    private static void noOp(DialogInterface dialog, int which) {
    }
}
