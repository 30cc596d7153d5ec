/*
 * Drives a list that mixes saved page records from the database with native ads, publishing every
 * change under historyKey. loadItems observes the page table on an IO thread and, on the main
 * thread, republishes the whole converted list followed by the ads held so far. loadAds requests a
 * Remote Config controlled number of ads, and each loaded ad is dispatched at once and kept in
 * ads. The selected list and each record's own selected flag are kept in step by toggleItem and
 * clearSelection, and deleteSelected consumes that list.
 */
package io.belnetia.mvvm.viewmodel;

import android.content.Context;

import com.StringDecoder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.belnetia.R;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.PageDao;
import io.belnetia.db.entity.Thumbnail;
import io.belnetia.pojo.AdItem;
import io.belnetia.pojo.PageRecord;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class NativeAdListViewModel extends BindingViewModel {

    public static final String historyKey = StringDecoder.decode(new byte[]{}, "");

    private AdLoader adLoader;

    /**
     * Package-private list of checked records, used by getSelectedCount and deleteSelected.
     */
    List<PageRecord> selected = new ArrayList<>();
    private List<AdItem> ads = new ArrayList<>();

    private CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void onCleared() {
        super.onCleared();
        // Disposing here ends the database observation started by loadItems, so no emissions reach
        // a cleared view model.
        subscriptions.dispose();
    }

    public void loadItems(Context context) {
        subscriptions.add(AppDatabase.getInstance(context).pageDao().observeAll()
                .map(NativeAdListViewModel::convertEntities)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::publishItems));
    }

    /**
     * Wraps each Thumbnail in a PageRecord in order; a null or empty input yields an empty list,
     * never null.
     */
    private static List<PageRecord> convertEntities(List<Thumbnail> thumbnails) {
        List<PageRecord> pageRecords = new ArrayList<>();

        if (null == thumbnails || thumbnails.isEmpty()) {
            return pageRecords;
        }

        for (Thumbnail thumbnail : thumbnails) {
            PageRecord record = new PageRecord(thumbnail);
            pageRecords.add(record);
        }

        return pageRecords;
    }

    private void publishItems(List changes) {
        dispatch(historyKey, changes);
        // After the full list, the kept ads are sent again as a DataChange of type 3, so ads
        // loaded earlier survive each list refresh.
        dispatch(historyKey, DataChange.of(3, ads));
    }

    public void loadAds(Context context) {
        adLoader = new AdLoader.Builder(context, context.getString(R.string.native_ad_unit_id))
                .forUnifiedNativeAd(this::onAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                })
                .build();


        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The ad count is read from Remote Config as a long and narrowed to int.
        int adCount = (int) remoteConfig.getLong(StringDecoder.decode(new byte[]{}, ""));

        adLoader.loadAds(new AdRequest.Builder().build(), adCount);

        ads.clear();
    }

    private void onAdLoaded(UnifiedNativeAd ad) {
        AdItem item = new AdItem(ad, 0);
        // Each ad is dispatched as soon as it arrives and also stored, so publishItems can resend
        // it on the next refresh.
        dispatch(historyKey, DataChange.of(2, item));
        ads.add(item);
    }

    /**
     * @return Returns the number of checked items in the list.
     */
    public int getSelectedCount() {
        return selected.size();
    }

    public void deleteSelected(Context context) {
        if (selected.isEmpty()) {
            return;
        }

        // The selection is copied before clearing, so the background delete works on its own list
        // while the UI selection changes freely.
        List<PageRecord> deleted = new ArrayList<>(selected);
        selected.clear();
        Completable.fromAction(() -> deleteFromDatabase(context, deleted))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void deleteFromDatabase(Context context, List<PageRecord> deleted) {
        PageDao pageDao = AppDatabase.getInstance(context).pageDao();
        List<Thumbnail> thumbnails = new ArrayList<>(deleted.size());

        for (PageRecord item : deleted) {
            Thumbnail thumbnail = item.getRecord();
            thumbnails.add(thumbnail);

            // One analytics event is logged per deleted record, carrying the host of its URL.
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), HttpUrl.parse(item.getUrl()).host());
        }

        // All thumbnails are removed in a single DAO call after the loop.
        pageDao.deleteAll(thumbnails);
    }

    public void toggleItem(PageRecord item) {
        // The flag is flipped first and the new state then decides whether the record joins or
        // leaves selected.
        item.setSelected(!item.getSelected());

        if (item.getSelected()) {
            selected.add(item);
        } else {
            selected.remove(item);
        }

        dispatch(historyKey, DataChange.of(4, item));
    }

    public void clearSelection() {
        // Unchecks every selected record before emptying the list; unlike toggleItem, nothing is
        // dispatched.
        for (PageRecord item : selected) {
            item.setSelected(false);
        }

        selected.clear();
    }
}
