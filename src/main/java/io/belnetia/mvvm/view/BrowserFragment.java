/*
 * Runs the browser screen: a URL and search bar, a stack of web tabs, a home and bookmark pager
 * shown when no tab is current, bottom navigation, a download button with a badge, and an exit
 * panel that can show a native ad. The tab manager from the view model calls back into
 * onTabChanged, onTabClosed and onTabUpdated, which swap either a tab's view or the main content
 * view into browserContainer at index 0. The inner BrowserWebViewClient is attached as listener to
 * whichever tab is current and turns page, progress and extraction events into URL-bar, progress,
 * history and download-button updates. Shared fields link the flows: customView and
 * customViewCallback hold full-screen video, progressDialog connects downloadCurrent with later
 * extraction results, browserOverlay shows per-tab notices, and exitConfirmed lets the final back
 * press leave. notifyCreated wires every listener and registers with EventBus, and onDestroy
 * unregisters it and persists the tabs.
 */
package io.belnetia.mvvm.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;

import cn.uc.android.library.easydownload.state.TaskManagerState;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;
import com.fensadex.LogHelper;

import com.file.manager.activities.FileManagerActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.belnetia.R;
import io.belnetia.adapter.EngineAdapter;
import io.belnetia.adapter.SuggestionAdapter;
import io.belnetia.adapter.engine.SearchEngine;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.analytics.RequestOptions;
import io.belnetia.app.MainActivity;
import io.belnetia.common.ui.BadgeImageView;
import io.belnetia.common.ui.TabPageController;
import io.belnetia.common.ui.TabSwitcherButton;
import io.belnetia.common.util.AdBlockManager;
import io.belnetia.common.util.AdDisplayPolicy;
import io.belnetia.common.util.IntentHelper;
import io.belnetia.common.util.MiscUtils;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.common.util.SocialAppOpener;
import io.belnetia.common.util.SocialLinks;
import io.belnetia.common.util.StorageDir;
import io.belnetia.common.util.ToolbarUtils;
import io.belnetia.common.util.UiUtils;
import io.belnetia.common.util.UrlOpener;
import io.belnetia.common.util.UrlUtils;
import io.belnetia.common.util.UserAgentUtils;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.Thumbnail;
import io.belnetia.download.DownloadManager;
import io.belnetia.event.EmptyEvent;
import io.belnetia.event.FlagHolder;
import io.belnetia.mvvm.view.base.BaseViewModelFragment;
import io.belnetia.mvvm.viewmodel.MainViewModel;
import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.TabListener;
import io.belnetia.pojo.WebTab;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The layout comes from the FragmentContainer annotation, and the fragment is the BookmarkManager
 * listener, so the tab manager reports tab switches, closures and updates here.
 */
@FragmentContainer(containerId = R.layout.layout_browser)
public class BrowserFragment extends BaseViewModelFragment<MainViewModel> implements BookmarkManager.Listener {
    /**
     * Bundle and intent extra key for a URL, read both by restoreUrl and by the bookmark drawer
     * result with request code 100.
     */
    public static final String KEY_URL = StringDecoder.decode(new byte[]{}, "");
    /**
     * Two pager titles, one for each of the two pages that createTabFragment builds.
     */
    public static final String[] tabTitles = { StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") };

    /**
     * Fields marked with ViewIdBinding name the layout view each one refers to; the code uses them
     * from notifyCreated onward without null checks.
     */
    @ViewIdBinding(viewId = R.id.tb_toolbar)
    private Toolbar toolbar;
    @ViewIdBinding(viewId = R.id.wb_browser_container)
    private ViewGroup browserContainer;
    @ViewIdBinding(viewId = R.id.pb_loading_progress)
    private ProgressBar loadingProgress;
    @ViewIdBinding(viewId = R.id.fab_load_video_list)
    private FloatingActionButton loadVideoFab;
    @ViewIdBinding(viewId = R.id.iv_fab_badge)
    private BadgeImageView fabBadge;
    /**
     * Acts as the URL bar: its left drawable shows the search engine icon and its right drawable
     * switches between clear, stop and refresh.
     */
    @ViewIdBinding(viewId = R.id.search)
    private SearchView searchView;
    /**
     * Counts download tasks that are not yet completed; set by updateBadge.
     */
    @ViewIdBinding(viewId = R.id.iv_badge)
    private BadgeImageView badge;
    /**
     * Shows the tab count reported by onTabCountChanged and opens the tab list dialog when tapped.
     */
    @ViewIdBinding(viewId = R.id.iv_tabs)
    private TabSwitcherButton tabSwitcherButton;

    // bottom toolbar
    @ViewIdBinding(viewId = R.id.iv_download)
    private View downloadButton;
    @ViewIdBinding(viewId = R.id.iv_home)
    private View homeButton;
    @ViewIdBinding(viewId = R.id.iv_back)
    private ImageView backButton;
    @ViewIdBinding(viewId = R.id.iv_forward)
    private ImageView forwardButton;
    /**
     * Made visible only on Lollipop and later, where its lightning icon mirrors whether the proxy
     * server runs.
     */
    @ViewIdBinding(viewId = R.id.iv_accelerate_network)
    private ImageView accelerateButton;

    /**
     * Inflated once in initMainContent; it sits in browserContainer only while no tab is current,
     * and onTabChanged removes it when the previous tab was null.
     */
    private View mainContentView;

    /**
     * Pager controller for the home and bookmark pages; onBackPressed consults it only when no tab
     * is current.
     */
    private TabPageController tabSwitcher;

    /**
     * A single listener instance, moved from tab to tab in onTabChanged, so its error flag and
     * video container outlive tab switches.
     */
    private BrowserWebViewClient webClient = new BrowserWebViewClient();
    /**
     * Non-null only while a page shows full-screen video; onHideCustomView calls it and clears it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * customView is also non-null only during full-screen video, which onBackPressed checks;
     * browserOverlay stays null until the first notice inflates it from its ViewStub.
     */
    private View customView, browserOverlay;
    /**
     * Non-null only while the user waits for detection; dismissProgressDialog reports whether it
     * was open so updateDownloadFab can open the results right away.
     */
    private AlertDialog progressDialog;
    /**
     * Set only by the exit button; once true, onBackPressed skips the exit panel and falls through
     * to super.
     */
    private boolean exitConfirmed;

    // ad
    @ViewIdBinding(viewId = R.id.layout_exit)
    private View exitLayout;
    @ViewIdBinding(viewId = R.id.tv_exit)
    private TextView exitText;
    @ViewIdBinding(viewId = R.id.tv_cancel)
    private TextView cancelText;
    @ViewIdBinding(viewId = R.id.vw_ad)
    private UnifiedNativeAdCardView adCardView;
    @ViewIdBinding(viewId = R.id.layout_ad)
    private View adLayout;
    /**
     * Filled asynchronously by the ad loader and may stay null; destroyed and cleared in
     * onDestroy.
     */
    private com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The web icon database is opened only on API 18 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebIconDatabase.getInstance().open(getContext().getDir(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE).getPath());
        }
    }

    @Override
    protected String getScreenName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public void notifyHidden() {
        // Forwards the hidden state to the current tab, if any.
        super.notifyHidden();
        WebTab tab = getViewModel().getSession();
        if (tab != null) {
            tab.onHidden();
        }
    }

    @Override
    public void notifyStopped() {
        super.notifyStopped();
        WebTab tab = getViewModel().getSession();
        if (tab != null) {
            tab.onResumed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the loaded native ad and drops the reference so it is not shown again.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        // Tabs are saved before the fragment goes away.
        getViewModel().persistTabs();

        // Pairs with the register call in notifyCreated.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The bundle must carry KEY_URL; the URL then follows openUrl's rules.
     */
    public void restoreUrl(Bundle bundle) {
        openUrl(bundle.getString(KEY_URL));
    }

    /**
     * A full tab manager reuses a tab instead of opening one: the current tab if there is one,
     * otherwise the first tab, which is made current first. A manager that is not full opens a new
     * tab. For example, with the manager full and no current tab, tabs.get(0) becomes current and
     * loads the URL.
     */
    private void openUrl(String url) {
        if (getViewModel().getTabManager().isFull()) {
            WebTab webTab = getViewModel().getSession();
            if (webTab != null) {
                webTab.loadUrl(url);
            } else {
                webTab = getViewModel().getTabManager().getTabs().get(0);
                getViewModel().getTabManager().setCurrent(webTab);
                webTab.loadUrl(url);
            }
        } else {
            getViewModel().getTabManager().openTab(getActivity(), url);
        }
    }

    @Override
    public void notifyCreated() {
        super.notifyCreated();

        // Registers onNetworkAccelerationEnabled for FlagHolder events.
        EventBus.getDefault().register(this);

        // initWebCallbacks sets the tab-manager listener and callback before initMainContent runs,
        // so the setCurrent(null) call inside addMainContent happens with the fragment already
        // listening.
        initSearchAndToolbar();
        initWebCallbacks();
        initFab();
        initMainContent();

        // The ad is requested at creation so it may already be loaded when the exit panel first
        // appears.
        loadNativeAd(getContext());

        // Tapping the panel background or cancel only hides the panel; the exit text sets
        // exitConfirmed and sends back through the activity again.
        exitLayout.setOnClickListener(this::onExitLayoutClick);
        cancelText.setOnClickListener(this::onExitCancelClick);
        exitText.setOnClickListener(this::onExitClick);

        tabSwitcherButton.setOnClickListener(this::onTabSwitcherClick);
        accelerateButton.setOnClickListener(this::onAccelerateClick);
    }

    private void onExitLayoutClick(View v) {
        exitLayout.setVisibility(View.GONE);
    }

    private void onExitCancelClick(View v) {
        exitLayout.setVisibility(View.GONE);
    }

    private void onExitClick(View v) {
        // The flag must be set before onBackPressed runs again so the exit-panel branch is skipped
        // and super handles the press.
        exitConfirmed = true;
        ((MainActivity)getContext()).onBackPressed();
    }

    private void onTabSwitcherClick(View v) {
        new TabListDialogFragment().show(getEasyActivity(), true);
    }

    private void onAccelerateClick(View v) {
        // Clearing focus first takes the URL bar out of edit mode before the dialog covers it.
        searchView.clearFocus();
        new NetworkAccelerationFragment().show(getEasyActivity(), true);
    }

    private void initMainContent() {
        // Inflated without attaching, so addMainContent alone decides when it joins
        // browserContainer.
        mainContentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_content, browserContainer, false);

        TabLayout tabLayout = mainContentView.findViewById(R.id.tabLayout);
        // Two pages with an offscreen limit of 2 keep both page fragments alive while switching.
        tabSwitcher = new TabPageController.Builder()
                .setHost(this)
                .setParentView(mainContentView)
                .setContainerId(R.id.layout_content_container)
                .setPageCount(2)
                .setOffscreenLimit(2)
                .setTitles(tabTitles)
                .setTabLayout(tabLayout)
                .setFragmentProvider(BrowserFragment::createTabFragment)
                .build();

        addMainContent();
    }

    /**
     * Page 0 is the home page and page 1 the bookmark list; any other position gets null, which
     * the page count of 2 never asks for.
     */
    private static EasyFragment createTabFragment(int position) {
        switch (position) {
            case 0: return new HomeFragment();
            case 1: return new BookmarkListFragment();
        }

        return null;
    }

    private void addMainContent() {
        // Makes the call idempotent: if the main content is already a child, nothing is reset.
        if (browserContainer.indexOfChild(mainContentView) != -1) {
            return;
        }

        // The tab manager is left with no current tab while the home content is shown.
        getViewModel().getTabManager().setCurrent(null);

        // Index 0 places it beneath later children of the container, as tab views are in
        // onTabChanged.
        browserContainer.addView(mainContentView, 0);

        // The bar is emptied and given only the search engine icon, because no page is loaded.
        setUrlText((String) null);
        searchView.clearFocus();
        searchView.setCompoundDrawablesWithIntrinsicBounds(getUrlIcon(), 0, 0, 0);

        loadingProgress.setVisibility(View.INVISIBLE);

        // No page means nothing to extract, so the download button is hidden and its badge reset.
        loadVideoFab.setVisibility(View.GONE);
        fabBadge.setBadgeNumber(0);
    }

    private void initFab() {
        loadVideoFab.setOnClickListener(this::onFabClick);
        loadVideoFab.setOnLongClickListener(this::onFabLongClick);

        // Download lists delivered under this key reach updateDownloadFab with animation enabled.
        bindCallback(StringDecoder.decode(new byte[]{}, ""), this::updateDownloads);

        // The badge takes the primary color with a 1 dp white stroke and 4 dp padding.
        int colorPrimary = getResources().getColor(R.color.colorPrimary);
        fabBadge.setBadgeColor(colorPrimary);
        fabBadge.setStrokeWidth(UiUtils.dpToPx(getContext(), 1));
        fabBadge.setStrokeColor(Color.WHITE);
        fabBadge.setBadgeDrawablePadding(UiUtils.dpToPx(getContext(), 4));
    }

    private void onFabClick(View v) {
        // Shows the detected downloads, or starts detection and a wait dialog when there are none.
        downloadCurrent();
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), new String[]{});
    }

    /**
     * Returning true consumes the long press so the normal click does not also fire.
     */
    private boolean onFabLongClick(View v) {
        showDownloadManager();
        return true;
    }

    private void updateDownloads(InterceptedResponse[] downloads) {
        updateDownloadFab(downloads, true);
    }

    /**
     * The badge count comes from the list: a single response counts its streams, several responses
     * count themselves, and null or empty counts 0. Example: one response with 3 streams gives 3,
     * while two responses give 2 whatever their streams.
     */
    private void updateDownloadFab(InterceptedResponse[] downloads, boolean animate) {
        int count = 0;

        if (downloads != null) {
            if (downloads.length == 1) {
                count = downloads[0].streams.size();
            } else {
                count = downloads.length;
            }
        }

        fabBadge.setBadgeNumber(count);

        if (count > 0) {
            // With results the button is shown in the primary tint; when animate is true its
            // parent is cast to FloatingRelativeLayout and asked to restore its position.
            loadVideoFab.setVisibility(View.VISIBLE);
            loadVideoFab.setImageResource(R.drawable.ic_file_download_white_24dp);
            loadVideoFab.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));

            if (animate) {
                FloatingRelativeLayout floatingLayout = (FloatingRelativeLayout) loadVideoFab.getParent();
                floatingLayout.scheduleRestore();
            }
        } else {
            // With no results and a current tab, the icon becomes refresh when the tab needs a
            // retry and download otherwise, in grey; visibility is left as it was.
            WebTab tab = getViewModel().getSession();

            if (tab != null) {
                if (tab.needsRetry()) {
                    loadVideoFab.setImageResource(R.drawable.ic_refresh_white_24dp);
                } else {
                    loadVideoFab.setImageResource(R.drawable.ic_file_download_white_24dp);
                }
                loadVideoFab.setBackgroundTintList(getResources().getColorStateList(R.color.color_9c9c9c));
            }
        }

        // dismissProgressDialog runs first, so an open wait dialog is closed even when nothing was
        // found; only when it was open and results exist does downloadCurrent show them at once.
        if (dismissProgressDialog() && count > 0) {
            downloadCurrent();
        }
    }

    /**
     * Skipped while the bar has focus, since focus shows the clear icon instead; the right
     * drawable is stop while loading and refresh otherwise, and the left one is cleared.
     */
    private void updateUrlBarIcon(boolean isLoading) {
        if (!searchView.hasFocus()) {
            searchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLoading ? R.drawable.ic_action_delete : R.drawable.ic_action_refresh, 0);
        }
    }

    private void initWebCallbacks() {
        // The fragment receives tab switches and closures, while the callback updates the tab
        // count and warns when the tab limit is reached.
        getViewModel().getTabManager().setListener(this);
        getViewModel().getTabManager().setCallback(new BookmarkManager.Callback() {
            @Override
            public void onTabCountChanged(int count) {
                tabSwitcherButton.setCount(count);
            }

            @Override
            public void onTabLimitReached() {
                Snackbar.make(getView(), StringDecoder.decode(new byte[]{}, ""), Snackbar.LENGTH_LONG).show();
            }
        });

        homeButton.setOnClickListener(this::onHomeClick);
        backButton.setOnClickListener(this::onBackClick);
        forwardButton.setOnClickListener(this::onForwardClick);
        downloadButton.setOnClickListener(this::onDownloadClick);

        // ic_cloud_download_black_24dp
        ((ImageView) downloadButton.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_cloud_download_black_24dp);

        // Sets the initial back and forward state before any tab is current.
        updateNavButtons();

        // One-off read of the downloader's stats on the io scheduler, delivered on the main thread
        // to the same handler as live updates.
        io.reactivex.Observable.create((ObservableOnSubscribe<Object>) BrowserFragment::subscribeDownload)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onDownloadResult);
        // The DownloadManager subscription, also delivering to onDownloadResult, is handed to
        // runOnEvent together with a dispose action.
        runOnEvent(10,
                DownloadManager.subscribe(StringDecoder.decode(new byte[]{}, ""), this::onDownloadResult),
                io.reactivex.disposables.Disposable::dispose);
    }

    private void onHomeClick(View v) {
        // Home does not close tabs; it shows the main content and clears the current tab.
        addMainContent();
    }

    private void onBackClick(View v) {
        // Back and forward act only when the tab's history allows, matching the enabled state set
        // by updateNavButtons.
        final WebTab tab = getViewModel().getSession();
        if (tab != null && tab.getWebView().canGoBack()) {
            tab.getWebView().goBack();
        }
    }

    private void onForwardClick(View v) {
        final WebTab tab = getViewModel().getSession();
        if (tab != null && tab.getWebView().canGoForward()) {
            tab.getWebView().goForward();
        }
    }

    private void onDownloadClick(View v) {
        showDownloadManager();
    }

    /**
     * Emits the stats only when non-null, and always completes; exceptions are printed and
     * swallowed so the stream never ends with an error.
     */
    private static void subscribeDownload(ObservableEmitter emitter) {
        try {
            TaskManagerState state = DownloadManager.getDownloader().getStats();
            if (state != null) {
                emitter.onNext(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        emitter.onComplete();
    }

    private void onDownloadResult(Object object) {
        // Every emission is cast to TaskManagerState, so both sources must emit that type; the
        // badge update is posted to the view.
        final TaskManagerState state = (TaskManagerState) object;
        post(() -> showDownloadProgress(state));
    }

    private void showDownloadProgress(TaskManagerState state) {
        updateBadge(state);
    }

    private void initSearchAndToolbar() {
        badge.setStrokeWidth(UiUtils.dpToPx(getContext(), 1));
        badge.setStrokeColor(Color.WHITE);
        badge.setBadgeDrawablePadding(UiUtils.dpToPx(getContext(), 4));

        // The listener receives an index for the drawable side, which onUrlBarDrawableClick
        // compares with 0 and 2.
        searchView.setOnRightDrawableClickListener(this::onUrlBarDrawableClick);

        SuggestionAdapter adapter = new SuggestionAdapter(getContext());
        searchView.setOnItemClickListener(this::onSuggestionClick);
        searchView.setAdapter(adapter);
        searchView.setOnFocusChangeListener(this::onUrlFocusChanged);
        searchView.setOnEditorActionListener(this::onEditorAction);

        // Menu clicks go to onMenuItemSelected.
        ToolbarUtils.inflateMenu(toolbar, R.menu.menu_browser_action, this::onMenuItemSelected);

        // Ad blocking starts checked from the manager's state; bookmark and copy link stay hidden
        // until onTabChanged shows a tab.
        toolbar.getMenu().findItem(R.id.mi_ad_block).setChecked(AdBlockManager.getInstance().isEnabled());
        toolbar.getMenu().findItem(R.id.mi_add_bookmark).setVisible(false);
        toolbar.getMenu().findItem(R.id.mi_copy_link).setVisible(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            accelerateButton.setVisibility(View.VISIBLE);

            // The icon reflects whether the proxy server runs at startup; later changes arrive
            // through onNetworkAccelerationEnabled.
            accelerateButton.setImageResource(ProxyManager.getInstance().isServerRunning() ? R.drawable.ic_lightning : R.drawable.ic_lightning_disabled);
        }
    }

    /**
     * Side 2 is the right drawable: with focus it clears the text, without focus it reloads or
     * stops the tab and drops focus. Side 0 is the left drawable and opens the engine chooser with
     * the current engine checked. Other sides are ignored.
     */
    private void onUrlBarDrawableClick(View v, int dir) {
        if (dir == 2) {
            if (v.hasFocus()) {
                setUrlText("");
            } else {
                WebTab tab = getViewModel().getSession();
                if (tab != null) {
                    tab.reloadOrStop();
                }
                searchView.clearFocus();
            }
        } else if (dir == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(StringDecoder.decode(new byte[]{}, ""))
                    .setSingleChoiceItems(new EngineAdapter(getViewModel().getSearchEngines()), getViewModel().getSearchEngineIndex(getContext()), this::onEngineSelected)
                    .setCancelable(true)
                    .create()
                    .show();
        }
    }

    /**
     * which indexes the same engine list that fed the EngineAdapter, so the selected engine is
     * saved and its icon shown on the left.
     */
    private void onEngineSelected(DialogInterface dialog, int which) {
        SearchEngine engine = getViewModel().getSearchEngines().get(which);
        getViewModel().setSearchEngine(getContext(), engine);

        searchView.setCompoundDrawablesWithIntrinsicBounds(engine.getIcon(), 0, 0, 0);

        dialog.dismiss();
    }

    /**
     * The URL comes from the row's URL view; when it starts with the prefix constant, the title
     * text replaces it if that is non-empty. An empty result does nothing; otherwise it is put in
     * the bar and loaded from there.
     */
    private void onSuggestionClick(AdapterView<?> parent, View v, int position, long id) {
        String url = ((TextView) v.findViewById(R.id.tv_url)).getText().toString();
        if (url == null || url.startsWith(StringDecoder.decode(new byte[]{}, ""))) {
            CharSequence s = ((TextView) v.findViewById(R.id.tv_title)).getText();

            if (!TextUtils.isEmpty(s)) {
                url = s.toString();
            }
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        searchView.setText(url);
        UiUtils.hideKeyboard(getActivity());
        loadUrl(searchView.getText().toString());
    }

    private void onUrlFocusChanged(View v, boolean hasFocus) {
        WebTab tab = getViewModel().getSession();

        // With focus the right side shows clear, and the engine icon stays on the left only when
        // no tab is current.
        if (hasFocus) {
            searchView.setCompoundDrawablesWithIntrinsicBounds(tab == null ? getUrlIcon() : 0, 0, R.drawable.ic_action_delete, 0);
        } else if (tab != null) {
            // On losing focus with a tab, the bar returns to the tab's URL, dropping any unsent
            // edit, and to its load-state icon.
            updateUrlBarIcon(tab.isLoading());
            setUrlText(tab.getUrl());
        } else {
            searchView.setCompoundDrawablesWithIntrinsicBounds(getUrlIcon(), 0, 0, 0);
        }

        // The keyboard is hidden whenever focus leaves the bar.
        if (!hasFocus) {
            UiUtils.hideKeyboard(getActivity());
        }
    }

    /**
     * Any of the five IME actions submits; any other action submits only for an Enter key-down
     * event. For example, an Enter key-up, or a null event with an unlisted action, returns false
     * and the text stays unsent.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                break;
            default:
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                        || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                break;
        }

        // The suggestion list and keyboard are closed before loading, and true marks the action
        // handled.
        searchView.dismissDropDown();

        UiUtils.hideKeyboard(getActivity());

        loadUrl(searchView.getText().toString());

        return true;
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // Every item, known or not, returns true.
        switch (item.getItemId()) {
            case R.id.mi_update:
                AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
                SocialAppOpener.openInApp(getContext(), getContext().getPackageName());
                break;
            case R.id.mi_add_bookmark:
                // Bookmarking needs a current tab with a URL that HttpUrl can parse; the insert
                // runs on the io scheduler and the host is logged after it completes.
                final WebTab tab = getViewModel().getSession();
                if (tab == null) {
                    break;
                }
                final String url = tab.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    final HttpUrl httpUrl = HttpUrl.parse(url);
                    if (httpUrl == null) {
                        break;
                    }
                    io.reactivex.Completable.fromAction(() -> saveBookmark(url, tab))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(() -> logUrl(httpUrl));

                    // The snackbar shows at once, without waiting for the insert.
                    Snackbar.make(getView(), StringDecoder.decode(new byte[]{}, ""), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.mi_download_path:
                AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
                // Request code 101 is handled in onActivityResult, which stores the chosen
                // directory.
                FileManagerActivity.startForResult(this, StorageDir.getStorageDir().getAbsolutePath(), true, 101);
                break;
            case R.id.mi_ad_block:
                // The checked state is flipped first and then saved, so the manager and the event
                // both get the new value.
                item.setChecked(!item.isChecked());
                AdBlockManager.getInstance().setEnabled(getContext(), item.isChecked());
                AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), String.valueOf(item.isChecked()));
                break;
            case R.id.mi_download_manager:
                new DownloadFragment().show(getEasyActivity(), true);
                break;
            case R.id.mi_bookmark:
                BookmarkDrawerFragment drawerFragment = new BookmarkDrawerFragment();
                // Request code 100 lets onActivityResult open the URL the drawer returns.
                drawerFragment.setTargetFragment(this, 100);
                drawerFragment.show(getEasyActivity(), true);
                break;
            case R.id.mi_copy_link:
                final WebTab currentTab = getViewModel().getSession();
                if (currentTab == null) {
                    break;
                }

                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(StringDecoder.decode(new byte[]{}, ""));
                // The copied text is the tab's raw URL, not the text shown in the bar.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", currentTab.getUrl()));

                Snackbar.make(getView(), StringDecoder.decode(new byte[]{}, ""), Snackbar.LENGTH_LONG).show();
                break;
            case R.id.mi_about:
                new AboutFragment().show(getEasyActivity(), true);
                break;
        }

        return true;
    }

    /**
     * Runs on the io scheduler; the title and favicon are read from the tab at that moment.
     */
    private void saveBookmark(String url, WebTab tab) {
        AppDatabase.getInstance(getContext()).pageDao().insert(new Thumbnail(tab.getTitle(), url, tab.getFavicon()));
    }

    private static void logUrl(HttpUrl httpUrl) {
        // Only the host of the bookmarked URL is logged.
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), httpUrl.host());
    }

    /**
     * Delivered on the main thread; the icon follows the flag, and only when acceleration is off
     * and over quota does a confirm dialog appear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkAccelerationEnabled(FlagHolder flagHolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            accelerateButton.setImageResource(flagHolder.enabled ? R.drawable.ic_lightning : R.drawable.ic_lightning_disabled);
        }

        if (flagHolder.enabled) {
            return;
        }

        if (ProxyManager.getInstance().isOverQuota()) {
            MiscUtils.showConfirmDialog(getContext(),
                    getString(R.string.network_acceleration),
                    getString(R.string.run_out_of_free_data),
                    this::onAccelerationConfirm,
                    null);
        }
    }

    private void onAccelerationConfirm(DialogInterface dialog, int which) {
        // When sharing the app fails, the quota is set by period with value 2.
        if (!IntentHelper.shareText(getContext(), getString(R.string.gp_share_content, getContext().getPackageName()))) {
            ProxyManager.getInstance().setQuotaByPeriod(2);
        }
    }

    private int getUrlIcon() {
        // Icon of the engine currently chosen in the view model.
        return getViewModel().getSearchEngine(getContext()).getIcon();
    }

    /**
     * Each button is enabled only when the current tab's history allows that move; otherwise it is
     * disabled and tinted with 0xFFDDDDDD, as both are when no tab is current.
     */
    private void updateNavButtons()
    {
        WebTab tab = getViewModel().getSession();

        if (tab == null) {
            backButton.setEnabled(false);
            backButton.setColorFilter(0xFFDDDDDD, PorterDuff.Mode.SRC_ATOP);

            forwardButton.setEnabled(false);
            forwardButton.setColorFilter(0xFFDDDDDD, PorterDuff.Mode.SRC_ATOP);
        } else {
            if (tab.getWebView().canGoBack()) {
                backButton.setEnabled(true);
                backButton.clearColorFilter();
            } else {
                backButton.setEnabled(false);
                backButton.setColorFilter(0xFFDDDDDD, PorterDuff.Mode.SRC_ATOP);
            }

            if (tab.getWebView().canGoForward()) {
                forwardButton.setEnabled(true);
                forwardButton.clearColorFilter();
            } else {
                forwardButton.setEnabled(false);
                forwardButton.setColorFilter(0xFFDDDDDD, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void showDownloadManager() {
        // Opens the same download screen as the download manager menu item.
        new DownloadFragment().show(getEasyActivity(), true);
    }

    private void updateBadge(TaskManagerState state) {
        // number of tasks not yet completed
        badge.setBadgeNumber(state.totalTaskCount - state.completedTaskCount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored; for accepted results data is read without a
        // null check.
        if (resultCode != Activity.RESULT_OK) { return; }

        switch (requestCode) {
            case 100: {
                String url = data.getStringExtra(KEY_URL);
                openUrl(url);
                break;
            }
            case 101: {
                String path = data.getStringExtra(StringDecoder.decode(new byte[]{}, ""));
                if (!TextUtils.isEmpty(path)) {
                    StorageDir.setStorageDir(path);
                    Toast.makeText(getContext(), getString(R.string.video_download_path, path), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    private void loadUrl(String url) {
        // An empty string does nothing; only the first 100 characters of the URL are logged.
        if (url.isEmpty()) { return; }

        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), LogHelper.truncate(url, 100));

        // One reserved input opens the accelerated domain list instead of loading a page.
        if (url.equals(StringDecoder.decode(new byte[]{}, ""))) {
            new AcceleratedDomainListFragment().show(getEasyActivity(), true);
            return;
        }

        // The search base is the current engine's URL plus a suffix, which normalizeUrl uses to
        // turn the trimmed text into a URL.
        String searchBaseUrl = getViewModel().getSearchEngine(getContext()).getUrl() + StringDecoder.decode(new byte[]{}, "");

        WebTab tab = getViewModel().getSession();
        String normalizedUrl = UrlUtils.normalizeUrl(url.trim(), true, searchBaseUrl);
        if (tab != null) {
            // The current tab stops its load first, then loads and takes focus, which moves focus
            // off the URL bar.
            tab.getWebView().stopLoading();
            tab.loadUrl(normalizedUrl);
            tab.getWebView().requestFocus();
        } else {
            // With no current tab a new tab is opened; openTab can return null, and then nothing
            // more happens.
            WebTab webTab = getViewModel().getTabManager().openTab(getActivity(), normalizedUrl);
            if (webTab != null) {
                webTab.getWebView().requestFocus();
            }
        }
    }

    /**
     * Back is handled in priority order: notice overlay, URL bar focus, full-screen video, pager
     * page, top tab, exit panel, and finally super; every true return consumes the press.
     */
    @Override
    public boolean onBackPressed() {
        // close overlay if needed
        if (browserOverlay != null && browserOverlay.getVisibility() == View.VISIBLE) {
            WebTab tab = getViewModel().getSession();
            if (tab != null) {
                // Closing the overlay by back clears the tab's notice key without storing it, so
                // the notice can appear again.
                tab.setNoticeKey(null);
            }
            browserOverlay.setVisibility(View.GONE);
            return true;
        }

        // exit search mode
        WebTab tab = getViewModel().getSession();
        if (tab != null) {
            if (searchView.hasFocus()) {
                // Moving focus to the page leaves URL editing, and onUrlFocusChanged restores the
                // tab's URL.
                tab.getWebView().requestFocus();
                return true;
            }

            if (customView != null) {
                webClient.onHideCustomView();
                return true;
            }
        } else if (tabSwitcher != null) {
            // Without a current tab, the shown page fragment gets the press first, and any page
            // other than 0 returns to page 0.
            if (tabSwitcher.getCurrentFragment().onBackPressed()) {
                return true;
            }

            if (tabSwitcher.getCurrentPage() != 0) {
                tabSwitcher.selectPage(0, true);
                return true;
            }
        }

        // remove top page
        if (getViewModel().getTabManager().canCloseTop()) {
            // Closing the top tab is tried before the exit panel, so open tabs are closed one by
            // one.
            getViewModel().getTabManager().closeTop();
            return true;
        }

        // show exit layout
        if (!exitConfirmed) {
            // Before exit is confirmed, presses toggle the panel; showing it also shows the ad, or
            // hides the ad layout when none loaded.
            if (exitLayout.getVisibility() != View.VISIBLE) {
                exitLayout.setVisibility(View.VISIBLE);
                showNativeAd(nativeAd);
            } else {
                exitLayout.setVisibility(View.GONE);
            }
            return true;
        }

        return super.onBackPressed();
    }

    private void showProgressDialog() {
        View inflate = getLayoutInflater().inflate(R.layout.layout_progress_bar, null, false);

        progressDialog = new AlertDialog.Builder(getActivity())
                .setView(inflate)
                .create();

        progressDialog.show();

        inflate.findViewById(R.id.btn_i_will_wait).setOnClickListener(this::onWaitClick);

        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), new String[]{});
    }

    private void onWaitClick(View v) {
        dismissProgressDialog();
    }

    /**
     * Returns true only when a dialog existed, and clears the field so the next result does not
     * reopen anything.
     */
    private boolean dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            return true;
        }

        return false;
    }

    /**
     * Turns on status reporting and reads the current tab's downloads. With none, detection
     * restarts when the tab needs a retry or reload, and the wait dialog appears; a later success
     * passes through updateDownloadFab, which closes the dialog and calls back here. One
     * non-playlist response opens the single video screen; anything else, such as one playlist,
     * opens the list screen.
     */
    private void downloadCurrent() {
        DownloadManager.getDownloader().setStatusReporting(true);

        WebTab tab = getViewModel().getSession();
        InterceptedResponse[] downloadList = tab.getDownloads();
        if (downloadList == null || downloadList.length == 0) {
            if (tab.needsRetry() || tab.needsReload()) {
                restartDetection(tab.getUrl());
            }
            showProgressDialog();
        } else {
            Bundle bundle = new Bundle();
            if (downloadList.length == 1 && !downloadList[0].isPlaylist) {
                bundle.putParcelable(StringDecoder.decode(new byte[]{}, ""), downloadList[0]);
                VideoInfoFragment fragment = new VideoInfoFragment();
                fragment.setArguments(bundle);
                fragment.show(getEasyActivity(), true);
            } else {
                bundle.putParcelableArray(StringDecoder.decode(new byte[]{}, ""), downloadList);
                VideoInfoListFragment fragment = new VideoInfoListFragment();
                fragment.setArguments(bundle);
                fragment.show(getEasyActivity(), true);
            }
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), new String[]{});
        }
    }

    private void showOverlayIfNeeded(String noticeKey) {
        // A key stored as true in these preferences means the user already dismissed that notice.
        SharedPreferences sp = getContext().getSharedPreferences(StringDecoder.decode(new byte[]{}, ""), Context.MODE_PRIVATE);
        if (sp.getBoolean(noticeKey, false)) {
            return;
        }

        // The key is stored on the current tab before showing, so a tab switch or back press can
        // clear it.
        getViewModel().getSession().setNoticeKey(noticeKey);

        if (browserOverlay != null) {
            browserOverlay.setVisibility(View.VISIBLE);
            return;
        }

        // Initialize overlay
        browserOverlay = ((ViewStub) findView(R.id.layout_browser_overlay_stub)).inflate().findViewById(R.id.layout_browser_overlay);
        browserOverlay.setOnTouchListener(BrowserFragment::onOverlayTouch);

        // Got it hides the overlay and stores the key the current tab holds at click time, so that
        // notice is not shown again.
        browserOverlay.findViewById(R.id.btn_got_it).setOnClickListener((v) -> {
            if (browserOverlay != null) {
                browserOverlay.setVisibility(View.GONE);

                WebTab tab = getViewModel().getSession();
                if (tab != null) {
                    String current = tab.getNoticeKey();
                    if (current != null) {
                        tab.setNoticeKey(null);
                        sp.edit().putBoolean(current, true).apply();
                    }
                }
            }
        });
    }

    /**
     * Consumes every touch so the page underneath cannot be used while the overlay is up.
     */
    private static boolean onOverlayTouch(View v, MotionEvent event) {
        // Consume all touch events
        return true;
    }

    @Override
    public void onTabChanged(WebTab oldTab, WebTab newTab) {
        // A null old tab means the main content was showing, so that view is removed instead.
        if (oldTab != null) {
            // The old tab's listener is detached so its events stop updating the screen.
            oldTab.setTabListener((TabListener)null);
            browserContainer.removeView(oldTab.getView());
        } else {
            browserContainer.removeView(mainContentView);
        }

        if (newTab != null) {
            // The new tab's view goes in at index 0 and the bar shows its URL and load state.
            browserContainer.addView(newTab.getView(), 0);

            setUrlText(newTab.getUrl());
            searchView.clearFocus();
            updateUrlBarIcon(newTab.isLoading());
            newTab.getWebView().requestFocus();

            // The shared listener now receives this tab's events.
            newTab.setTabListener(webClient);

            // Load states 0 and 2 hide the download button with a zero badge; any other state
            // shows it and recomputes the badge without animation.
            int loadState = newTab.getLoadState();
            if (loadState == 0 || loadState == 2) {
                loadVideoFab.setVisibility(View.GONE);
                fabBadge.setBadgeNumber(0);
            } else {
                loadVideoFab.setVisibility(View.VISIBLE);
                updateDownloadFab(newTab.getDownloads(), false);
            }

            // Bookmark and copy link are offered only while a tab is shown.
            toolbar.getMenu().findItem(R.id.mi_add_bookmark).setVisible(true);
            toolbar.getMenu().findItem(R.id.mi_copy_link).setVisible(true);

            // A tab carrying a notice key gets its overlay, unless already dismissed; otherwise a
            // visible overlay from the previous tab is hidden.
            String noticeKey = newTab.getNoticeKey();
            if (noticeKey != null) {
                showOverlayIfNeeded(noticeKey);
            } else {
                if (browserOverlay != null && browserOverlay.getVisibility() == View.VISIBLE) {
                    browserOverlay.setVisibility(View.GONE);
                }
            }

        } else {
            toolbar.getMenu().findItem(R.id.mi_add_bookmark).setVisible(false);
            toolbar.getMenu().findItem(R.id.mi_copy_link).setVisible(false);

            if (browserOverlay != null && browserOverlay.getVisibility() == View.VISIBLE) {
                browserOverlay.setVisibility(View.GONE);
            }
        }

        // Back and forward follow the tab now shown, or are disabled when there is none.
        updateNavButtons();
    }

    @Override
    public void onTabClosed(WebTab tab) {
        // Closing the last tab brings back the home content.
        if (getViewModel().getTabManager().getTabs().isEmpty()) {
            addMainContent();
        }
    }

    @Override
    public void onTabUpdated(WebTab tab) {
        // onTabShown does nothing, so this applies the tab's pending update.
        onTabShown(tab);
        tab.applyUpdate();
    }

    @Override
    public boolean isSwipeable() {
        // Swiping is turned off for this fragment.
        return false;
    }

    private void setUrlText(String url) {
        // A token is removed from the URL before display; the same call is used for null when
        // clearing.
        searchView.setText(UserAgentUtils.removeToken(getContext(), url));
    }

    /**
     * Only non-empty URLs that HttpUrl can parse are saved; the insert runs on the io scheduler
     * and its outcome is not observed.
     */
    private void saveHistoryAsync(String url, String title, Bitmap icon) {
        if (!TextUtils.isEmpty(url) && HttpUrl.parse(url) != null) {
            io.reactivex.Completable.fromAction(() -> addHistory(url, title, icon))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe();
        }
    }

    private void addHistory(String url, String title, Bitmap icon) {
        // Runs off the main thread from saveHistoryAsync.
        Cover link = new Cover(url, title, icon);
        SocialLinks.insertLink(getContext(), link);
    }

    /**
     * Same URL filter and fire-and-forget io scheduling as saveHistoryAsync, but records a visit.
     */
    private void recordVisitAsync(String url, String title, Bitmap icon) {
        if (!TextUtils.isEmpty(url) && HttpUrl.parse(url) != null) {
            io.reactivex.Completable.fromAction(() -> recordVisit(url, title, icon))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe();
        }
    }

    private void recordVisit(String url, String title, Bitmap icon) {
        Cover link = new Cover(url, title, icon);
        SocialLinks.recordVisit(getContext(), link);
    }

    /**
     * The view model resets the current tab before detection starts again on it with the given
     * URL.
     */
    private void restartDetection(String url) {
        getViewModel().resetCurrentTab();
        getViewModel().getSession().detectVideos(url);
    }

    /**
     * Receives page, chrome and extraction events from the current tab and updates the fragment's
     * views; it also owns the full-screen video container.
     */
    private class BrowserWebViewClient implements TabListener {
        /**
         * Shared by the video view inside its container and the container inside the decor view.
         */
        protected final FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        VideoContainer videoContainer;

        /**
         * Keeps the connection error dialog to one per instance, and there is one instance per
         * fragment.
         */
        private boolean errorShown;

        /**
         * Kept so a new download prompt is ignored while one is still showing.
         */
        private AlertDialog promptDialog;


        @Override
        public void onLoadingChanged(boolean incomplete) {}

        @Override
        public void onExtractSkipped(String url, boolean fromInterceptor) {}

        /**
         * Returning false declines every request for a new window.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, int errorCode, CharSequence description) {
            // Only connection and timeout errors count, and the dialog is skipped once shown or
            // while the proxy server runs; it cannot be cancelled and offers acceleration.
            if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                if (errorShown || ProxyManager.getInstance().isServerRunning()) { return; }

                errorShown = true;
                Context context = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StringDecoder.decode(new byte[]{}, ""))
                        .setMessage(StringDecoder.decode(new byte[]{}, ""))
                        .setCancelable(false)
                        .setPositiveButton(view.getResources().getString(R.string.absolutely_yes), this::onAccelerateConfirmed)
                        .setNegativeButton(view.getResources().getString(R.string.no), BrowserFragment::onIgnoreDialog);
                builder.show();
            }
        }

        private void onAccelerateConfirmed(DialogInterface dialog, int which) {
            new NetworkAccelerationFragment().show(getEasyActivity(), true);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) { return false; }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Rotates to landscape and hides the toolbar and the tab's view before checking for an
            // existing custom view.
            UiUtils.setScreenOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            toolbar.setVisibility(View.GONE);
            getViewModel().getSession().getView().setVisibility(View.GONE);

            // While a custom view is already showing, the new one is rejected at once through its
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The video goes into the window's decor view so it covers the whole screen, toolbar
            // included, inside a black container that eats touches.
            FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
            videoContainer = new VideoContainer(getContext());
            videoContainer.addView(view, matchParent);
            decor.addView(videoContainer, matchParent);

            customView = view;
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Does nothing without a custom view, so both back handling and the page may call it.
            if (customView == null) { return; }

            UiUtils.setScreenOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            toolbar.setVisibility(View.VISIBLE);

            customView.setVisibility(View.GONE);

            FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
            // The views are removed before the page is told the custom view is hidden and before
            // the tab's view returns.
            videoContainer.removeView(customView);
            decor.removeView(videoContainer);
            videoContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;

            getViewModel().getSession().getView().setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedTitle(WebView view, String url) {
            // Subscribers are told that page info changed; the event carries no data.
            EventBus.getDefault().post(new EmptyEvent());
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            // History is saved from the tab's own URL, title and favicon, not from the icon
            // parameter.
            final WebTab tab = getViewModel().getSession();
            if (tab != null) {
                saveHistoryAsync(tab.getUrl(), tab.getTitle(), tab.getFavicon());
            }

            EventBus.getDefault().post(new EmptyEvent());
        }

        @Override
        public void onProgressChanged(final WebView view, final int progress) {
            loadingProgress.setProgress(progress);

            // At 100 the right icon becomes refresh, and below 100 it becomes stop.
            if (progress == 100) {
                updateUrlBarIcon(false);
            } else {
                updateUrlBarIcon(true);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Bundled asset responses come first, then blocked ads get the blocker's response;
            // null lets the WebView load the request normally.
            WebResourceResponse response = UrlUtils.loadAssetResponse(view.getContext(), url);
            if (response != null) {
                return response;
            }

            if (AdBlockManager.getInstance().shouldBlock(url)) {
                return AdBlockManager.getInstance().getBlockedResponse();
            }

            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // links with this prefix carry the real url after it
            if (url.startsWith(StringDecoder.decode(new byte[]{}, ""))) {
                // The real URL follows the prefix constant, so cutting its length leaves the
                // target; it opens as a child tab of the current one, or in the current tab when
                // the manager is full.
                String realUrl = url.substring(StringDecoder.decode(new byte[]{}, "").length(), url.length());

                BookmarkManager manager = getViewModel().getTabManager();
                if (manager.isFull()) {
                    final WebTab tab = getViewModel().getSession();
                    if (tab != null) {
                        tab.loadUrl(realUrl);
                    }
                } else {
                    manager.openChildTab(getActivity(), realUrl, getViewModel().getSession());
                }
                return true;
            }

            // URLs that UrlOpener handles, and blocked ad URLs, are consumed; false lets the
            // WebView load everything else.
            if (UrlOpener.handleUrl(getActivity(), url)) { return true; }

            if (AdBlockManager.getInstance().shouldBlock(url)) { return true; }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new page resets the download button to hidden, grey and zero badge until
            // extraction reports results.
            loadingProgress.setVisibility(View.VISIBLE);
            setUrlText(url);
            loadVideoFab.setVisibility(View.GONE);
            loadVideoFab.setImageResource(R.drawable.ic_file_download_white_24dp);
            loadVideoFab.setBackgroundTintList(getResources().getColorStateList(R.color.color_9c9c9c));
            fabBadge.setBadgeNumber(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // When the page finishes, a visit is recorded and the button refreshed without
            // animation from the tab's current downloads.
            loadingProgress.setVisibility(View.GONE);

            WebTab tab = getViewModel().getSession();
            if (tab != null) {
                recordVisitAsync(tab.getUrl(), tab.getTitle(), tab.getFavicon());
                updateDownloadFab(tab.getDownloads(), false);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Runs on every history change, so the bar and nav buttons follow in-page navigation
            // too.
            setUrlText(url);
            updateNavButtons();
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), new String[]{});

            WebTab session = getViewModel().getSession();
            // Detection restarts for every new navigation, and for a reload only when the session
            // has no download list.
            if (!isReload || session.getDownloads() == null) {
                restartDetection(url);
            }

            // When the view model finds a provider prefix for the URL, a script built around it
            // runs in the current session.
            String prefix = getViewModel().findProviderPrefix(url);
            if (prefix != null) {
                String script = StringDecoder.decode(new byte[]{}, "") + prefix + StringDecoder.decode(new byte[]{}, "");
                getViewModel().getSession().evaluateScript(script);
            }
        }

        @Override
        public void onExtractStart(String url, Extractor extractor, boolean fromInterceptor) {
            // update fab
            fabBadge.setBadgeNumber(0);
            if (extractor.isDefault()) {
                loadVideoFab.setVisibility(View.GONE);
            } else {
                loadVideoFab.setVisibility(View.VISIBLE);
            }
            loadVideoFab.setImageResource(R.drawable.ic_file_download_white_24dp);
        }

        @Override
        public void onExtractSuccess(String url, InterceptedResponse[] downloads, boolean fromInterceptor) {
             // While attached, results update the button with animation, which can also open them
             // if the wait dialog was up; when detached only the URL is logged, with separate
             // events for interceptor and non-interceptor results.
             if (getActivity() != null) {
                 updateDownloadFab(downloads, true);
             } else {
                 if (fromInterceptor) {
                     AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
                 } else {
                     AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), LogHelper.formatForLog(url));
                 }
             }
        }

        @Override
        public void onExtractError(String url, Throwable e, boolean fromInterceptor) {
            // The wait dialog closes on error; while attached the button falls back to its
            // no-result state.
            dismissProgressDialog();
            if (getActivity() != null) {
                updateDownloadFab(null, false);
            }
        }

        @Override
        public void onDownloadPrompt(String url, String contentType, String contentDisposition) {
            // The contentType argument is parsed with Gson as a JSON InterceptedResponse; download
            // starts it with index 0 and options built with false.
            if (promptDialog != null && promptDialog.isShowing()) { return; }

            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), contentDisposition);
            InterceptedResponse responseEntity = new com.google.gson.Gson().fromJson(contentType, new com.google.gson.reflect.TypeToken<InterceptedResponse>(){}.getType());
            promptDialog = new AlertDialog.Builder(getContext())
                    .setPositiveButton(R.string.download, (dialog, which) -> {
                        io.belnetia.analytics.DownloadManager.getInstance().start(responseEntity, 0, new RequestOptions(false));
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                    }).setMessage(R.string.download_fb_video_tip)
                    .create();
            promptDialog.show();
        }
    }

    /**
     * Empty handler: the negative button does nothing beyond the dialog's own dismissal.
     */
    private static void onIgnoreDialog(DialogInterface dialog, int which) {

    }

    public void loadNativeAd(Context context) {
        // Ads load only when the display policy allows; one ad is requested, a success is stored
        // by setNativeAd, and a failure is only logged.
        if (!AdDisplayPolicy.isAdEnabled()) { return; }

        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(context, context.getString(R.string.native_ad_unit_id))
                .forUnifiedNativeAd(this::setNativeAd);

        builder.withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
            }
        });

        com.google.android.gms.ads.AdLoader adLoader = builder.build();
        adLoader.loadAds(new com.google.android.gms.ads.AdRequest.Builder().build(), 1);
    }

    private void setNativeAd(com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd) {
        // Replaces any earlier ad without destroying it; onDestroy releases the one held last.
        this.nativeAd = nativeAd;
    }

    /**
     * The parameter shadows the field; a null ad hides the ad layout so the exit panel shows
     * without it.
     */
    public void showNativeAd(com.google.android.gms.ads.formats.UnifiedNativeAd nativeAd) {
        if (nativeAd != null) {
            adLayout.setVisibility(View.VISIBLE);
            adCardView.bindNativeAd(nativeAd);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Empty hook called from onTabUpdated before the tab applies its update.
     */
    private void onTabShown(WebTab tab) {

    }

    /**
     * Black full-screen holder for custom video views; its onTouchEvent returns true so touches it
     * receives do not pass to views beneath.
     */
    static class VideoContainer extends FrameLayout {
        public VideoContainer(Context context) {
            super(context);

            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) { return true; }
    }
}
