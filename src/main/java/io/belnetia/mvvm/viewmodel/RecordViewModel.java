/*
 * Loads history records from the item database in pages, turns them into BookmarkListItem rows for
 * KEY_HISTORY, mixes in native ads, and tracks a selection that can be deleted in the background.
 * loadHistory queries 50 records at a given offset. The first page, at offset 0, is dispatched as
 * the whole list, followed by the held ads. Later pages are dispatched as code 3 changes. All
 * query subscriptions share one CompositeDisposable, which onCleared disposes.
 */
package io.belnetia.mvvm.viewmodel;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.belnetia.R;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.util.AdDisplayPolicy;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.ItemDao;
import io.belnetia.db.entity.Cover;
import io.belnetia.pojo.AdItem;
import io.belnetia.pojo.BookmarkListItem;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;
import com.StringDecoder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class RecordViewModel extends BindingViewModel {

    public static final String KEY_HISTORY = StringDecoder.decode(new byte[]{}, "");

    /**
     * Selected rows in the order they were picked. This is a plain list, so toggleSelection's
     * remove relies on item equality.
     */
    private List<BookmarkListItem> selected = new ArrayList<>();
    private List<AdItem> ads = new ArrayList<>();

    private AdLoader adLoader;

    private CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void onCleared() {
        super.onCleared();
        subscriptions.dispose();
    }

    /**
     * Each call adds another subscription to the shared set. Every emission is published with the
     * offset captured when the call was made.
     */
    public void loadHistory(Context context, int offset) {
        subscriptions.add(AppDatabase.getInstance(context).itemDao().observeRange(50, offset)
                .map(RecordViewModel::toPojoList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    publish(offset, items);
                }));
    }

    /**
     * Runs on the io scheduler, since map comes before observeOn. Null or empty input gives an
     * empty list.
     */
    private static List toPojoList(List<Cover> covers) {
        List results = new ArrayList();
        if (covers == null || covers.isEmpty()) {
            return results;
        }
        for (Cover cover : covers) {
            results.add(new BookmarkListItem(cover));
        }
        return results;
    }

    /**
     * Ad rows are kept only in ads and never appear in history pages, so the first page is
     * followed by a code 3 change that carries them.
     */
    private void publish(int offset, List history) {
        if (offset == 0) {
            dispatch(KEY_HISTORY, history);
            dispatch(KEY_HISTORY, DataChange.of(3, this.ads));
        } else {
            dispatch(KEY_HISTORY, DataChange.of(3, history));
        }
    }

    /**
     * Clears the held ads right after requesting new ones. Ads that arrive afterwards are added by
     * onAdLoaded.
     */
    public void loadAds(Context context) {
        if (!AdDisplayPolicy.shouldShowAds()) {
            return;
        }
        adLoader = new AdLoader.Builder(context, context.getString(R.string.native_ad_unit_id))
                .forUnifiedNativeAd(ad -> {
                    onAdLoaded(ad);
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                }).build();
        int count = (int) FirebaseRemoteConfig.getInstance().getLong(StringDecoder.decode(new byte[]{}, ""));
        adLoader.loadAds(new AdRequest.Builder().build(), count);
        this.ads.clear();
    }

    private void onAdLoaded(UnifiedNativeAd ad) {
        AdItem item = new AdItem(ad, 0);
        dispatch(KEY_HISTORY, DataChange.of(0, item));
        ads.add(item);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Copies and clears the selection on the calling thread, then deletes the copy on an io
     * thread, so later selection changes do not affect the batch. An empty selection does nothing.
     */
    public void deleteSelected(Context context) {
        if (selected.isEmpty()) {
            return;
        }
        List<BookmarkListItem> deleted = new ArrayList<>(selected);
        selected.clear();
        Completable.fromAction(() -> deleteFromDatabase(context, deleted))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Logs one analytics event per row with the host of its URL, then deletes all covers in a
     * single dao call.
     */
    private void deleteFromDatabase(Context context, List<BookmarkListItem> deleted) {
        ItemDao dao = AppDatabase.getInstance(context).itemDao();

        List<Cover> covers = new ArrayList<>(deleted.size());
        for (BookmarkListItem item : deleted) {
            covers.add(item.toCover());
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""), HttpUrl.parse(item.getUrl()).host());
        }

        dao.deleteAll(covers);
    }

    /**
     * Flips the item's own flag and mirrors it in selected, then dispatches a code 4 change for
     * the row.
     */
    public void toggleSelection(BookmarkListItem item) {
        item.setSelected(!item.isSelected());
        if (item.isSelected()) {
            selected.add(item);
        } else {
            selected.remove(item);
        }
        dispatch(KEY_HISTORY, DataChange.of(4, item));
    }

    /**
     * Unlike toggleSelection, this dispatches nothing, so views showing the flags are not notified
     * here.
     */
    public void clearSelection() {
        for (BookmarkListItem record : selected) {
            record.setSelected(false);
        }
        selected.clear();
    }

}
