/*
 * Shows the download tasks in a recycler view and lets the user open, pause, resume or delete
 * them, with every task change going through DownloadViewModel. notifyCreated sets up the toolbar,
 * the shared popup menu and the event observers. It also builds a RecyclerViewBinding whose
 * bindItem draws each DownloadListItem from its info.state, while two native ad adapters draw the
 * other item kinds. The selectionMode field switches rows between opening files and toggling
 * selection. onMoreClick stores the tapped row's item in selectedItem, which onClick and the
 * dialog callbacks later read.
 */
package io.belnetia.mvvm.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.StringDecoder;
import com.file.manager.activities.FileManagerActivity;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;
import cn.uc.library.easydownload.throttle.DownloadUtils;

import io.belnetia.R;
import io.belnetia.ad.NativeAdMediumAdapter;
import io.belnetia.ad.NativeAdSmallAdapter;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.analytics.DownloadManager;
import io.belnetia.app.MainActivity;
import io.belnetia.common.ui.FixBugLinearLayoutManager;
import io.belnetia.common.ui.ToolbarIcon;
import io.belnetia.common.util.AdDisplayPolicy;
import io.belnetia.common.util.FileOpener;
import io.belnetia.common.util.InterstitialAdManager;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.DownloadViewModel;
import io.belnetia.pojo.DownloadListItem;

import java.io.File;

/**
 * The fragment's view is inflated from layout_recycler_ad_view into the container with id
 * easyfragment_layout_content_container.
 */
@FragmentLayout(
    layoutId = R.layout.layout_recycler_ad_view,
    parentId = R.id.easyfragment_layout_content_container
)
public class DownloadFragment extends BaseStateFragment<DownloadViewModel> implements View.OnClickListener {

    /**
     * Toolbar title used outside selection mode; setSelectionMode puts it back when selection mode
     * ends.
     */
    private static final String defaultTitle = StringDecoder.decode(new byte[]{}, "");

    /**
     * Injected from rv_list by the ViewIdBinding annotation; notifyCreated hands it to the
     * binding, and setSelectionMode uses its adapter.
     */
    @ViewIdBinding(viewId = R.id.rv_list)
    private RecyclerView list;

    /**
     * Shown only when updateEmptyView receives false.
     */
    @ViewIdBinding(viewId = R.id.tv_empty)
    private View emptyView;

    /**
     * Item whose more button was tapped last. onClick returns early while it is null, and it is
     * never cleared here, so the dialog callbacks opened from the popup still act on it.
     */
    private DownloadListItem selectedItem;

    /**
     * When true, rows show checkboxes instead of icons, item clicks toggle selection, and the
     * toolbar shows the delete icon and the selected count. It is changed only through
     * setSelectionMode, which keeps all of these in step.
     */
    private boolean selectionMode;

    //更多
    private PopupWindow morePopup;
    /**
     * Rows of the popup, looked up in initPopupMenu; the visibility of deleteButton is set again
     * each time onMoreClick runs.
     */
    View openButton;
    View shareButton;
    private View deleteButton;
    private View copyButton;

    /**
     * Toolbar icon that deletes the selected tasks; hidden except in selection mode.
     */
    private ToolbarIcon deleteSelectedButton;

    @Override
    public void notifyCreated() {
        // The order matters: deleteSelectedButton must exist before anything calls
        // setSelectionMode, and initPopupMenu must run before a row's more button is tapped, since
        // showMorePopup does nothing while morePopup is null.
        super.notifyCreated();

        showInterstitialOnce();
        setToolbarTitle(defaultTitle);
        showLoadingDefault();
        initDeleteSelectedButton();
        initActionMenu();
        setToolbarNavigation(R.drawable.ic_arrow_back_white_24dp, this::onBackClicked);
        initPopupMenu();

        // Subscribes to ten view-model event keys, one runOnEvent call per key.
        observeEvents(
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, "")
        );

        // DownloadListItem rows use layout_download_task_item, where bindActionButtons attaches
        // the click listeners and bindItem fills in the values; isSelectableItem decides which
        // objects that layout takes, and the ad adapters take the rest. Rows are keyed by
        // getItemKey.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
            .recyclerView(list)
            .layoutManager(new FixBugLinearLayoutManager(getContext()))
            .keyProvider(DownloadFragment::getItemKey)
            .onItemClickListener(this::onItemClick)
            .onItemLongClickListener(this::onItemLongClick)
            .bindItem(
                R.layout.layout_download_task_item,
                this::bindActionButtons,
                this::bindItem,
                DownloadFragment::isSelectableItem
            )
            .bindItem(new NativeAdMediumAdapter())
            .bindItem(new NativeAdSmallAdapter())
            .build();
        // Registers the binding under a decoded key; updateEmptyView is registered the same way
        // through bindCallback and receives a Boolean.
        bindValue(StringDecoder.decode(new byte[]{}, ""), binding);

        bindCallback(StringDecoder.decode(new byte[]{}, ""), this::updateEmptyView);
    }

    private void onBackClicked(View view) {
        finish(true);
    }

    /**
     * A download row is keyed by its task id; any other item, such as an ad, falls back to its
     * hashCode as a string.
     */
    private static String getItemKey(Object item) {
        if (item instanceof DownloadListItem) {
            return ((DownloadListItem) item).info.taskId;
        }
        return String.valueOf(item.hashCode());
    }

    private void onItemClick(View view, Object item, int position) {
        if (item instanceof DownloadListItem) {
            openItem((DownloadListItem) item);
        }
    }

    private boolean onItemLongClick(View view, Object item, int position) {
        // Only download rows react. selectItem always returns true, so a long click on them is
        // consumed.
        return item instanceof DownloadListItem && selectItem((DownloadListItem) item);
    }

    /**
     * The listeners read the row's item from the view tags set in bindItem, so the same listener
     * serves whichever item is bound to the row later.
     */
    private void bindActionButtons(RecyclerView recyclerView, RecyclerViewBinding.ItemTarget target) {
        target.getView(R.id.iv_more).setOnClickListener(createMoreClickListener());
        target.getView(R.id.btn_action).setOnClickListener(createActionClickListener());
    }

    /**
     * The state branch picks the action icon and the leading text. State 2, or a task that
     * DownloadManager reports as downloading, shows pause with progressText. State 1 shows pause
     * with a decoded string, and state 0 shows play with the formatted percent. Any other state
     * forces the progress to 1 and shows the open-folder icon. tv_title2 joins that leading text
     * with the size, speed and remaining time.
     */
    private void bindItem(
        RecyclerView recyclerView,
        RecyclerViewBinding.BindingTarget target,
        DownloadListItem model,
        int position
    ) {
        target.setValue(R.id.tv_title, model.info.title);
        if (TextUtils.isEmpty(model.info.iconUrl)) {
            ((ImageView)target.getView(R.id.iv_icon)).setImageResource(R.drawable.ic_image_black_24dp);
        } else {
            target.setValue(R.id.iv_icon, model.info.iconUrl);
        }
        // progress is a fraction: 0.42 gives a bar value of 42, or secondary 42 and primary 33
        // (0.42 * 80 = 33.6, truncated) when the item has secondary progress.
        double progress = model.progress;
        String value = String.valueOf(model.progressText);
        ((ImageView)target.getView(R.id.iv_more)).setTag(model);
        ImageView actionButton = target.getView(R.id.btn_action);
        actionButton.setTag(model);
        // In selection mode the checkbox replaces the icon. The icon is made INVISIBLE rather than
        // GONE, so it still takes up its space in the row.
        if (selectionMode) {
            target.getView(R.id.cb_download_task_item).setVisibility(View.VISIBLE);
            target.getView(R.id.iv_icon).setVisibility(View.INVISIBLE);
            target.setValue(R.id.cb_download_task_item, model.selected);
        } else {
            target.getView(R.id.iv_icon).setVisibility(View.VISIBLE);
            target.getView(R.id.cb_download_task_item).setVisibility(View.GONE);
        }

        if (model.info.state == 2
            || DownloadManager.getInstance().isDownloading(model.info.taskId)) {
            actionButton.setImageResource(R.drawable.ic_pause_black_24dp);
        } else if (model.info.state == 1) {
            actionButton.setImageResource(R.drawable.ic_pause_black_24dp);
            value = StringDecoder.decode(new byte[]{}, "");
        } else if (model.info.state == 0) {
            value = String.valueOf(DownloadUtils.formatPercent(progress));
            actionButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else {
            // Finished and any other states draw a full bar.
            progress = 1;
            value = StringDecoder.decode(new byte[]{}, "");
            actionButton.setImageResource(R.drawable.ic_folder_open_black_24dp);
        }
        ProgressBar progressBar = target.getView(R.id.pb_download_progress);
        if (model.hasSecondaryProgress) {
            progressBar.setSecondaryProgress((int) (progress * 100));
            progressBar.setProgress((int) (progress * 80));
        } else {
            progressBar.setProgress((int) (progress * 100));
        }
        // The two-space separators are always appended, so the spacing stays even when speed or
        // remaining is empty.
        StringBuilder sb = new StringBuilder();
        sb.append(model.sizeText + "  ");
        if (!TextUtils.isEmpty(model.speed)) {
            sb.append(model.speed);
        }
        sb.append("  ");
        if (!TextUtils.isEmpty(model.remaining)) {
            sb.append(model.remaining);
        }
        target.setValue(R.id.tv_title2, value + "  " + sb.toString());
    }

    private static boolean isSelectableItem(Object o) {
        return o instanceof DownloadListItem;
    }

    /**
     * showContentIfHidden replaces the loading state that notifyCreated started with
     * showLoadingDefault.
     */
    private void updateEmptyView(Boolean hasItems) {
        emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        showContentIfHidden();
    }

    /**
     * Shows the interstitial at most once per MainActivity instance, using its downloadsAdShown
     * flag, and only when AdDisplayPolicy allows it. The flag is set before the ad call.
     */
    private void showInterstitialOnce() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (!AdDisplayPolicy.shouldShowInterstitial()) {
            return;
        }
        if (mainActivity.downloadsAdShown) {
            return;
        }
        mainActivity.downloadsAdShown = true;
        InterstitialAdManager.getInstance().showAdOrNotify();
    }

    private void initDeleteSelectedButton() {
        deleteSelectedButton = new ToolbarIcon(getToolbar(),
            R.drawable.ic_delete_white_24dp, true, this::onDeleteSelectedClick);
        deleteSelectedButton.setIconVisibility(View.GONE);
    }

    /**
     * With nothing selected it only shows a toast; otherwise a confirmation dialog appears, and
     * its positive button cancels the selected tasks.
     */
    private void onDeleteSelectedClick(View view) {
        if (getViewModel().getSelectedCount() == 0) {
            Toast.makeText(getContext(), StringDecoder.decode(new byte[]{}, ""), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getActivity())
            .setTitle(StringDecoder.decode(new byte[]{}, ""))
            .setMessage(StringDecoder.decode(new byte[]{}, ""))
            .setPositiveButton(StringDecoder.decode(new byte[]{}, ""), this::onDeleteSelectedConfirmed)
            .setNegativeButton(StringDecoder.decode(new byte[]{}, ""), DownloadFragment::onDialogCancelClick).create()
            .show();
    }

    private void onDeleteSelectedConfirmed(DialogInterface dialog, int id) {
        getViewModel().cancelSelected();
        // Leaving selection mode after the cancel restores the title, hides the delete icon and
        // rebinds the rows.
        setSelectionMode(false);
        dialog.cancel();
    }

    private static void onDialogCancelClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * notifyDataSetChanged rebinds every row, so bindItem swaps checkboxes and icons for the new
     * mode. In selection mode the title is the selected count followed by a decoded suffix.
     */
    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        deleteSelectedButton.setIconVisibility(selectionMode ? View.VISIBLE : View.GONE);
        list.getAdapter().notifyDataSetChanged();
        setToolbarTitle(selectionMode ? getViewModel().getSelectedCount() + StringDecoder.decode(new byte[]{}, "") : defaultTitle);
    }

    private void initActionMenu() {
        setToolbarMenu(R.menu.menu_download_action, this::onDeleteAllMenuItem);
    }

    /**
     * An empty list returns true without a dialog. After the dialog is shown, and for any other
     * menu item, it returns false.
     */
    private boolean onDeleteAllMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.mi_delete_all) {
            if (getViewModel().getItemCount() <= 0) {
                return true;
            }
            new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{}, ""))
                .setMessage(StringDecoder.decode(new byte[]{}, ""))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, ""), this::onDeleteAllConfirmed)
                .setNegativeButton(StringDecoder.decode(new byte[]{}, ""), DownloadFragment::onDialogDismissClick).create()
                .show();
        }
        return false;
    }

    private void onDeleteAllConfirmed(DialogInterface dialog, int id) {
        getViewModel().cancelAll();
        dialog.cancel();
    }

    private static void onDialogDismissClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Selection mode is entered first, so the call to openItem toggles this item and the
     * long-pressed row becomes the first selection.
     */
    private boolean selectItem(DownloadListItem item) {
        if (!selectionMode) {
            setSelectionMode(true);
        }
        openItem(item);
        return true;
    }

    /**
     * In selection mode it toggles the item and refreshes the count in the title. Otherwise the
     * output path must be non-empty and must exist, or a toast is shown. If the MIME type guessed
     * from the path contains a decoded marker, the path goes to a VideoPlayerFragment through its
     * argument bundle; any other type goes to FileOpener.
     */
    private void openItem(DownloadListItem item) {
        if (selectionMode) {
            getViewModel().toggleSelection(item);
            setToolbarTitle(getViewModel().getSelectedCount() + StringDecoder.decode(new byte[]{}, ""));
        } else {
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
            String path = item.info.finalOutputFilePath;
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                Toast.makeText(getContext(), StringDecoder.decode(new byte[]{}, ""), Toast.LENGTH_LONG).show();
            } else {
                File file = new File(path);
                String type = FileOpener.guessMimeType(null, file.getPath());
                if (!TextUtils.isEmpty(type) && type.contains(StringDecoder.decode(new byte[]{}, ""))) {
                    Bundle bundle = new Bundle();
                    bundle.putString(StringDecoder.decode(new byte[]{}, ""), path);
                    VideoPlayerFragment fragment = new VideoPlayerFragment();
                    fragment.setArguments(bundle);
                    fragment.addTo(getEasyActivity(), false);
                } else {
                    FileOpener.openFile(getContext(), type, file.getPath());
                }
            }
        }
    }

    private void observeEvents(String...keys) {
        for (String key : keys) {
            // Each key's observable is passed to runOnEvent with 10 and Disposable::dispose.
            runOnEvent(10, getViewModel().observe(key), io.reactivex.disposables.Disposable::dispose);
        }
    }

    @Override
    public boolean onBackPressed() {
        // In selection mode, back leaves the mode, clears the view model's selection and consumes
        // the event; otherwise the base class handles it.
        if (selectionMode) {
            setSelectionMode(false);
            getViewModel().clearSelection();
            return true;
        }
        return super.onBackPressed();
    }

    private void initPopupMenu() {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.download_menu_layout, null);
        // measure(0, 0) measures with unspecified specs, so each child can be given the group's
        // measured width and all popup rows come out equally wide.
        viewGroup.measure(0, 0);
        for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
            viewGroup.getChildAt(i).getLayoutParams().width = viewGroup.getMeasuredWidth();
        }
        // The popup is focusable and touchable outside, so a tap outside it can close it. Its
        // content view takes focus so that onPopupKey receives key events.
        morePopup = new PopupWindow(viewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        morePopup.setTouchable(true);
        morePopup.setOutsideTouchable(true);
        morePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        morePopup.getContentView().setFocusableInTouchMode(true);
        morePopup.getContentView().setFocusable(true);
        morePopup.getContentView().setOnKeyListener(this::onPopupKey);
        openButton = viewGroup.findViewById(R.id.ll_open);
        shareButton = viewGroup.findViewById(R.id.ll_share);
        deleteButton = viewGroup.findViewById(R.id.ll_delete);
        copyButton = viewGroup.findViewById(R.id.ll_copy);

        shareButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
    }

    private boolean onPopupKey(View view, int keyCode, KeyEvent event) {
        // Only the first key-down of the menu key closes the popup; repeats, key-ups and other
        // keys are passed on.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            dismissPopup();
            return true;
        }
        return false;
    }

    private void dismissPopup() {
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
        }
    }

    private View.OnClickListener createMoreClickListener() {
        return this::onMoreClick;
    }

    private void onMoreClick(View view) {
        selectedItem = (DownloadListItem) view.getTag();
        if (selectionMode) {
            // The single-item delete row is hidden while selection mode is on.
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
        showMorePopup(view);
    }

    private void showMorePopup(View view) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
        // The popup is treated as four rows of pop_height. With pop_height at 60px the popup is
        // 240px, so an anchor at y 1700 on an 1800px screen gives 1940 > 1800, and the popup is
        // drawn above at y 1460.
        int popupHeight = (int) (getResources().getDimension(R.dimen.pop_height) * 4);
        if (morePopup == null) {
            return;
        }
        morePopup.setAnimationStyle(android.R.style.Animation_Dialog);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int height = getScreenHeight(getContext());
        // not enough room below the anchor: show the popup above it
        if (location[1] + popupHeight > height) {
            morePopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - popupHeight);
        } else {
            morePopup.showAsDropDown(view, 0, 0);
        }
    }

    public static int getScreenHeight(Context ctx) {
        // Returns 0 when the window-manager lookup, made with a decoded service name, returns
        // null.
        int screenHeight = 0;
        String serviceString = StringDecoder.decode(new byte[]{}, "");
        WindowManager wm = (WindowManager) ctx.getSystemService(serviceString);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            screenHeight = display.getHeight();
        }
        return screenHeight;
    }



    private View.OnClickListener createActionClickListener() {
        return this::onActionClick;
    }

    private void onActionClick(View view) {
        DownloadListItem model = (DownloadListItem) view.getTag();
        // State 0 restarts the task and states 1 and 2 pause it, each logging the task's status.
        // Any other state opens the output file by the same steps openItem uses outside selection
        // mode.
        if (model.info.state == 0) {
            getViewModel().restartDownload(model.info.taskId);
            showTaskStatus(model, StringDecoder.decode(new byte[]{}, ""));
        } else if (model.info.state != 2 && model.info.state != 1) {
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
            String path = model.info.finalOutputFilePath;
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                Toast.makeText(getContext(), StringDecoder.decode(new byte[]{}, ""), Toast.LENGTH_LONG).show();
            } else {
                File file = new File(path);
                String type = FileOpener.guessMimeType(null, file.getPath());
                if (!TextUtils.isEmpty(type) && type.contains(StringDecoder.decode(new byte[]{}, ""))) {
                    Bundle bundle = new Bundle();
                    bundle.putString(StringDecoder.decode(new byte[]{}, ""), path);
                    VideoPlayerFragment fragment = new VideoPlayerFragment();
                    fragment.setArguments(bundle);
                    fragment.addTo(getEasyActivity(), false);
                } else {
                    FileOpener.openFile(getContext(), type, file.getPath());
                }
            }
        } else {
            getViewModel().pauseDownload(model.info.taskId);
            showTaskStatus(model, StringDecoder.decode(new byte[]{}, ""));
        }
    }


    private void showTaskStatus(DownloadListItem task, String event) {
        // A percent is logged only when the length is known and the download is incomplete. For
        // example, 300 of 1200 bytes gives 300 * 100 / 1200 = 25, using integer division.
        // Otherwise a decoded string is logged in its place.
        if (task.info.fileLength > 0 && task.info.downloadedBytes < task.info.fileLength) {
            long percent = task.info.downloadedBytes * 100 / task.info.fileLength;
            AnalyticsLogger.logEvent(event, StringDecoder.decode(new byte[]{}, ""), String.valueOf(percent));
        } else {
            AnalyticsLogger.logEvent(event, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
        }
    }

    @Override
    public void notifyShown() {
        super.notifyShown();
        // Every time the fragment is shown, all tasks are resumed and ads are loaded again.
        getViewModel().resumeAll();
        getViewModel().loadAds(getContext());
    }

    @Override
    public void onClick(View v) {
        // Every handled button ends in dismissPopup. ll_open opens the file manager at the parent
        // folder of the output file, provided that file exists.
        if (selectedItem == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_open:
                String folder = selectedItem.info.finalOutputFilePath;
                AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
                if (TextUtils.isEmpty(folder) || !new File(folder).exists()) {
                    Toast.makeText(getContext(), StringDecoder.decode(new byte[]{}, ""), Toast.LENGTH_SHORT).show();
                } else {
                    FileManagerActivity.start(getContext(), new File(folder).getParent());
                }
                break;
            case R.id.ll_share:
                AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
                FileOpener.openFile(getContext(), selectedItem.info.mimeType, selectedItem.info.finalOutputFilePath);
                break;
            case R.id.ll_delete:
                AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
                // The dialog's positive button leads to onDeleteConfirmed, which acts on
                // selectedItem.
                new AlertDialog.Builder(getActivity())
                        .setTitle(StringDecoder.decode(new byte[]{}, ""))
                        .setMessage(StringDecoder.decode(new byte[]{}, ""))
                        .setPositiveButton(StringDecoder.decode(new byte[]{}, ""), this::onDeleteConfirmed)
                        .setNegativeButton(StringDecoder.decode(new byte[]{}, ""), DownloadFragment::onDeleteDialogDismiss).create()
                        .show();
                break;
            case R.id.ll_copy:
                AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
                new AlertDialog.Builder(getActivity()).setTitle(StringDecoder.decode(new byte[]{}, "")).setMessage("" + selectedItem.info.finalOutputFilePath)
                    .setPositiveButton(StringDecoder.decode(new byte[]{}, ""), this::onCopyConfirmed)
                    .setNegativeButton(StringDecoder.decode(new byte[]{}, ""), DownloadFragment::onCopyDialogDismiss).create()
                    .show();
                break;
            default:
                break;
        }
        dismissPopup();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
        // Deletes one item by the multi-select path: toggleSelection marks selectedItem, then
        // cancelSelected cancels whatever is selected.
        getViewModel().toggleSelection(selectedItem);
        getViewModel().cancelSelected();
        dialog.cancel();
    }

    private static void onDeleteDialogDismiss(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onCopyConfirmed(DialogInterface dialog, int id) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
        // Copies the output path to the clipboard as plain text with an empty label.
        ClipData clipData = ClipData.newPlainText("", selectedItem.info.finalOutputFilePath);
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(StringDecoder.decode(new byte[]{}, ""));
        clipboardManager.setPrimaryClip(clipData);
        dialog.cancel();
    }

    private static void onCopyDialogDismiss(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
