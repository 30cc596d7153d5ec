/*
 * Keeps the download list for a bound view. Handlers wired up by observe take DownloadManager
 * events and keep two views of the same rows: an ordered list, which also holds ad entries, and a
 * map from task id to DownloadListItem. Each handler finds its row by task id, rewrites the row's
 * TaskInfo fields, and has updateProgress rebuild the speed, remaining, percent and size text. It
 * then dispatches a change under KEY_ITEMS, and changes to the list's shape also dispatch
 * KEY_HAS_ITEMS. Pause, cancel and restart are forwarded to the downloader by task id and do not
 * touch the list themselves.
 */
package io.belnetia.mvvm.viewmodel;

import android.content.Context;
import android.util.Log;

import androidx.collection.ArraySet;

import io.reactivex.disposables.Disposable;
import io.belnetia.R;
import io.belnetia.common.util.AdDisplayPolicy;
import io.belnetia.download.DownloadManager;
import io.belnetia.pojo.AdItem;
import io.belnetia.pojo.DownloadListItem;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;
import cn.uc.android.library.easydownload.event.TaskAddedEvent;
import cn.uc.android.library.easydownload.event.TaskCancelEvent;
import cn.uc.android.library.easydownload.event.TaskCompletedEvent;
import cn.uc.android.library.easydownload.event.TaskErrorEvent;
import cn.uc.android.library.easydownload.event.TaskProgressEvent;
import cn.uc.android.library.easydownload.event.TaskStartedEvent;
import cn.uc.android.library.easydownload.storage.TaskInfo;
import cn.uc.android.library.easylog.Logger;
import cn.uc.library.easydownload.throttle.DownloadUtils;
import com.StringDecoder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadViewModel extends BindingViewModel {

    public static final String KEY_DOWNLOADS = StringDecoder.decode(new byte[]{},
            "");
    public static final String KEY_ITEMS = StringDecoder.decode(new byte[]{}, "");
    public static final String KEY_HAS_ITEMS = StringDecoder.decode(new byte[]{}, "");

    /**
     * Ordered rows for the list, holding both DownloadListItem and AdItem entries, which is why it
     * is typed Object. onItemsLoaded replaces this list object rather than clearing it.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Task id to row, used by every event handler for lookup. Only DownloadListItem rows are
     * stored here, so KEY_HAS_ITEMS is computed from this map and ignores ads.
     */
    private Map<String, DownloadListItem> itemsByKey = new HashMap<>();
    /**
     * Rows currently selected. toggleSelection and clearSelection keep each row's selected flag in
     * step with membership here.
     */
    private Set<DownloadListItem> selected = new ArraySet<>();

    private AdLoader adLoader;

    /**
     * Asks the downloader to remove every task; nothing in items or itemsByKey is changed by this
     * call.
     */
    public void cancelAll() {
        DownloadManager.getDownloader().removeAll();
    }

    /**
     * Ids that are not in itemsByKey are ignored, so only tasks shown in this list can be
     * restarted.
     */
    public void restartDownload(String id) {
        if (itemsByKey.containsKey(id)) {
            DownloadManager.getDownloader().startTask(id, 6, false);
        }
    }

    public void pauseDownload(String id) {
        DownloadManager.getDownloader().stopTask(id);
    }

    public void cancelDownload(String id) {
        DownloadManager.getDownloader().removeTask(id);
    }

    public void resumeAll() {
        DownloadManager.getDownloader().restoreTasks();
    }

    /**
     * Does nothing when AdDisplayPolicy says ads are off. Otherwise it builds a native ad loader
     * for the app's ad unit and requests as many ads as the remote config value gives. Each loaded
     * ad goes to onAdLoaded, and a failure is only logged.
     */
    public void loadAds(Context context) {
        if (!AdDisplayPolicy.shouldShowAds()) {
            return;
        }
        adLoader = new AdLoader.Builder(context, context.getString(R.string.native_ad_unit_id))
                .forUnifiedNativeAd(ad -> {
                    onAdLoaded(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.e(StringDecoder.decode(new byte[]{}, ""),
                                StringDecoder.decode(new byte[]{}, ""));
                    }
                }).build();
        int count = (int) FirebaseRemoteConfig.getInstance()
                .getLong(StringDecoder.decode(new byte[]{}, ""));
        adLoader.loadAds(new AdRequest.Builder().build(), count);
    }

    /**
     * Dispatches the ad as a code 2 change, then appends it to the end of items. The ad never
     * enters itemsByKey, so selection and the download event handlers cannot reach it.
     */
    private void onAdLoaded(UnifiedNativeAd ad) {
        AdItem item = new AdItem(ad, 0);
        dispatch(KEY_ITEMS, DataChange.of(2, item));
        items.add(item);
    }

    /**
     * Looks the row up by the task id instead of using the passed object, so the row held here is
     * the one that gets toggled; unknown ids are ignored. The flag and the selected set change
     * together, then a code 4 change is dispatched for that row.
     */
    public void toggleSelection(DownloadListItem item) {
        DownloadListItem original = itemsByKey.get(item.info.taskId);
        if (original == null) {
            return;
        }
        original.selected = !original.selected;
        if (original.selected) {
            selected.add(original);
        } else {
            selected.remove(original);
        }
        dispatch(KEY_ITEMS, DataChange.of(4, original));
    }

    /**
     * Resets every selected flag and empties the set, then dispatches the whole items list rather
     * than one change per row.
     */
    public void clearSelection() {
        for (DownloadListItem item : selected) {
            item.selected = false;
        }
        selected.clear();
        dispatch(KEY_ITEMS, items);
    }

    /**
     * Ad rows are counted too, since items holds them.
     */
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Asks the downloader to remove each selected task and empties the set. The rows themselves
     * stay in items and itemsByKey; this method does not remove them.
     */
    public void cancelSelected() {
        for (DownloadListItem item : selected) {
            cancelDownload(item.info.taskId);
        }
        selected.clear();
    }

    /**
     * Subscribes one handler of this class to the DownloadManager subject with this name and
     * returns that subscription. The hash case is confirmed with equals, since different strings
     * can share a hash. A failed check or an unmatched hash gives index -1, and the method returns
     * null. index starts at 9 and the -471878987 case leaves it there, so that name reaches
     * onDownloadCancelled.
     */
    public Disposable observe(String name) {
        // Maps the subject name to the index of its handler
        int index = 9;
        switch (name.hashCode()) {
            case -1340868247:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 6;
                    break;
                }
                index = -1;
                break;
            case -722250590:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 3;
                    break;
                }
                index = -1;
                break;
            case -582925761:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 2;
                    break;
                }
                index = -1;
                break;
            case -471878987:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    break;
                }
                index = -1;
                break;
            case -40360168:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 5;
                    break;
                }
                index = -1;
                break;
            case 95280934:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 7;
                    break;
                }
                index = -1;
                break;
            case 95282954:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 8;
                    break;
                }
                index = -1;
                break;
            case 1089566610:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 1;
                    break;
                }
                index = -1;
                break;
            case 1368484024:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 4;
                    break;
                }
                index = -1;
                break;
            case 1385882149:
                if (name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                    index = 0;
                    break;
                }
                index = -1;
                break;
            default:
                index = -1;
                break;
        }
        // There are ten handlers, for indexes 0 to 9; every other index returns null.
        switch (index) {
            case 0:
                return DownloadManager.subscribe(name, this::removeItem);
            case 1:
                return DownloadManager.subscribe(name, this::clearAll);
            case 2:
                return DownloadManager.subscribe(name, this::onItemsLoaded);
            case 3:
                return DownloadManager.subscribe(name, this::insertItem);
            case 4:
                return DownloadManager.subscribe(name, this::onDownloadAdded);
            case 5:
                return DownloadManager.subscribe(name, this::onDownloadStarted);
            case 6:
                return DownloadManager.subscribe(name, this::onDownloadUpdated);
            case 7:
                return DownloadManager.subscribe(name, this::onDownloadComplete);
            case 8:
                return DownloadManager.subscribe(name, this::onDownloadError);
            case 9:
                return DownloadManager.subscribe(name, this::onDownloadCancelled);
            default:
                return null;
        }
    }

    /**
     * Removes the row by task id from both the map and the list. An id not in the map changes
     * nothing and dispatches nothing. Otherwise a code 5 change carries the removed row and
     * KEY_HAS_ITEMS is recomputed.
     */
    private void removeItem(String id) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""), id);
        DownloadListItem item = itemsByKey.remove(id);
        if (item != null) {
            items.remove(item);
            dispatch(KEY_ITEMS, DataChange.of(5, item));
            dispatch(KEY_HAS_ITEMS, !this.itemsByKey.isEmpty());
        }
    }

    /**
     * Empties both collections, ad rows included, then dispatches null for the list and false for
     * KEY_HAS_ITEMS.
     */
    private void clearAll(Void v) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""));
        this.itemsByKey.clear();
        this.items.clear();
        dispatch(KEY_ITEMS, null);
        dispatch(KEY_HAS_ITEMS, false);
    }

    /**
     * Rebuilds everything from a full task list. A new items list drops any ad rows already
     * appended. Each task gets one row keyed by taskId, with its progress text filled in and no
     * speed shown.
     */
    private void onItemsLoaded(List<TaskInfo> tasks) {
        items = new ArrayList<>();
        itemsByKey.clear();
        for (TaskInfo task : tasks) {
            DownloadListItem item = new DownloadListItem(task);
            updateProgress(item, -1);
            this.itemsByKey.put(task.taskId, item);
            this.items.add(item);
        }
        Logger.info(StringDecoder.decode(new byte[]{}, ""), this.items.size());
        dispatch(KEY_ITEMS, items);
        dispatch(KEY_HAS_ITEMS, !this.itemsByKey.isEmpty());
    }

    /**
     * New tasks go to the front of items at index 0, sent as change code 0. An existing map entry
     * with the same taskId is replaced.
     */
    private void insertItem(TaskInfo task) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""), task);
        DownloadListItem item = new DownloadListItem(task);
        this.itemsByKey.put(task.taskId, item);
        this.items.add(0, item);
        updateProgress(item, -1);
        dispatch(KEY_ITEMS, DataChange.of(0, item));
        dispatch(KEY_HAS_ITEMS, !this.itemsByKey.isEmpty());
    }

    /**
     * For a known task, refreshes the progress text with no speed and sets state 1; unknown ids
     * are ignored.
     */
    private void onDownloadAdded(TaskAddedEvent event) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""), event);
        DownloadListItem item = itemsByKey.get(event.taskId);
        if (item != null) {
            updateProgress(item, -1);
            setStatus(item, 1, 0);
        }
    }

    /**
     * Copies the mime type and total length from the event first, because updateProgress derives
     * the percent and size text from fileLength. A speed of 0 shows a formatted zero speed instead
     * of clearing the speed text. The state becomes 2.
     */
    private void onDownloadStarted(TaskStartedEvent event) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""), event);
        DownloadListItem item = itemsByKey.get(event.taskId);
        if (item != null) {
            item.info.mimeType = event.mimeType;
            item.info.fileLength = event.fileLength;
            updateProgress(item, 0);
            setStatus(item, 2, 0);
        }
    }

    /**
     * A progress tick updates downloadedBytes and passes the event's speed, so speed and remaining
     * text appear. The state is left as it is, and a code 4 change is dispatched directly.
     */
    private void onDownloadUpdated(TaskProgressEvent event) {
        DownloadListItem item = itemsByKey.get(event.taskId);
        if (item != null) {
            item.info.downloadedBytes = event.downloadedBytes;
            updateProgress(item, event.speed);
            dispatch(KEY_ITEMS, DataChange.of(4, item));
        }
    }

    /**
     * Stores the output path and final byte count, then sets state 3. setStatus gets the same byte
     * count again and rewrites it when it is positive.
     */
    private void onDownloadComplete(TaskCompletedEvent event) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""), event);
        DownloadListItem item = itemsByKey.get(event.taskId);
        if (item != null) {
            item.info.finalOutputFilePath = event.finalOutputFilePath;
            item.info.downloadedBytes = event.downloadedBytes;
            updateProgress(item, -1);
            setStatus(item, 3, event.downloadedBytes);
        }
    }

    /**
     * Clears the speed text and sets state 0, the same result that onDownloadCancelled produces.
     */
    private void onDownloadError(TaskErrorEvent event) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""), event);
        DownloadListItem item = itemsByKey.get(event.taskId);
        if (item != null) {
            updateProgress(item, -1);
            setStatus(item, 0, 0);
        }
    }

    private void onDownloadCancelled(TaskCancelEvent event) {
        Logger.verbose(StringDecoder.decode(new byte[]{}, ""), event);
        DownloadListItem item = itemsByKey.get(event.taskId);
        if (item != null) {
            updateProgress(item, -1);
            setStatus(item, 0, 0);
        }
    }

    /**
     * A negative speed means no rate is known, so speed and remaining are set to null; otherwise
     * remaining is formatted from the speed and the bytes left. Example: fileLength 1000 and
     * downloadedBytes 250 give progress 0.25, and progressText comes from formatPercent(0.25).
     * With fileLength 0, progress is 0 and progressText falls back to the downloaded size.
     * sizeText adds a separator and the total only when the total is known.
     */
    private void updateProgress(DownloadListItem item, long speed) {
        if (speed >= 0) {
            item.speed = DownloadUtils.formatSpeed(speed);
            item.remaining = DownloadUtils.formatRemaining(speed, item.info.fileLength - item.info.downloadedBytes);
        } else {
            item.speed = null;
            item.remaining = null;
        }
        item.progress = computeProgress(item);
        item.progressText = item.progress > 0 ? DownloadUtils.formatPercent(item.progress) : DownloadUtils.formatSize(item.info.downloadedBytes);
        item.sizeText = DownloadUtils.formatSize(item.info.downloadedBytes);
        if (item.info.fileLength > 0) {
            item.sizeText += StringDecoder.decode(new byte[]{}, "") + DownloadUtils.formatSize(item.info.fileLength);
        }
    }

    /**
     * Returns downloadedBytes over fileLength as a fraction, not a percentage. When fileLength is
     * 0 or negative it returns 0, which also avoids dividing by zero.
     */
    private double computeProgress(DownloadListItem item) {
        if (item.info.fileLength > 0) {
            return ((double) item.info.downloadedBytes / item.info.fileLength);
        }
        return 0;
    }

    /**
     * Writes the state and replaces downloadedBytes only when the value is positive, so callers
     * pass 0 to keep the current count. It then dispatches a code 4 change for the row.
     */
    private void setStatus(DownloadListItem item, int status, long downloadedBytes) {
        item.info.state = status;
        if (downloadedBytes > 0) {
            item.info.downloadedBytes = downloadedBytes;
        }
        dispatch(KEY_ITEMS, DataChange.of(4, item));
    }

}
