/*
 * Fills an ad list for binding from two sources. App entries parsed from a Firebase Remote Config
 * JSON string are published at once, and AdMob unified native ads are published when a batch
 * finishes loading. load runs both in that order, and the native request is skipped when the ad
 * policy reports ads as disabled. Ads from one request collect in a list shared by its callbacks,
 * and a failure is reported only when the loader is idle and no remote entries are held.
 */
package io.belnetia.mvvm.viewmodel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.StringDecoder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;

import io.belnetia.common.util.AdDisplayPolicy;
import io.belnetia.pojo.AdItem;
import io.belnetia.pojo.AppInfo;
import io.belnetia.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NativeAdViewModel extends BindingViewModel
{
	public static final String tagKey = StringDecoder.decode(new byte[]{}, "");
	public static final String remoteConfigKey = StringDecoder.decode(new byte[]{}, "");
	public static final String adItemsKey = StringDecoder.decode(new byte[]{}, "");
	public static final String adLoadedKey = StringDecoder.decode(new byte[]{}, "");

	/**
	 * Holds only the remote-config entries; loaded native ads go into each request's results list
	 * instead.
	 */
	private List<Object> adItems = new ArrayList<>();
	private AdLoader adLoader;


	public void load(Context context) {

		List<AppInfo> infoList = parseRemoteItems();
		// An empty or unparsable config leaves the previous entries in place rather than clearing
		// them.
		if (infoList != null && !infoList.isEmpty()) {
			adItems.clear();
			adItems.addAll(infoList);
		}
		if (!adItems.isEmpty()) {
			dispatch(adItemsKey, adItems);
			dispatch(adLoadedKey, true);
		}
		requestNativeAds(context);
	}



	private List<AppInfo> parseRemoteItems() {
		List<AppInfo> items = null;
		try
		{
			// The method returns null when the value is empty or when parsing throws; the
			// exception is only printed.
			String json = FirebaseRemoteConfig.getInstance().getString(remoteConfigKey);
			if (!TextUtils.isEmpty(json)) {
				Type itemType = new TypeToken<ArrayList<AppInfo>>() {}.getType();
				items = new Gson().fromJson(json, itemType);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return items;
	}
	private void requestNativeAds(Context context)
	{
		if (!AdDisplayPolicy.isAdEnabled()) {
			return;
		}

		AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(R.string.native_ad_unit_id));
		// Created fresh for each request, so every call of load starts an empty batch.
		List<AdItem> results = new ArrayList<>();

		builder.forUnifiedNativeAd((nativeAd) -> onNativeAdLoaded(results, nativeAd));
		adLoader = builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
				// only report failure when nothing else is loading and nothing is shown yet
				if (adLoader != null && !adLoader.isLoading() && adItems.isEmpty()) {
					dispatch(StringDecoder.decode(new byte[]{}, ""), false);
				}
			}
		}).build();

		// The number of ads to request comes from Remote Config as a long and is narrowed to int.
		int adCount = (int) FirebaseRemoteConfig.getInstance().getLong(StringDecoder.decode(new byte[]{}, ""));
		adLoader.loadAds(new AdRequest.Builder().build(), adCount);
	}

	private void onNativeAdLoaded(List<AdItem> results, UnifiedNativeAd nativeAd) {
		// The first ad of a batch is tagged with 1 and every later one with 0.
		AdItem adItem = results.isEmpty()
				? new AdItem(nativeAd, 1)
				: new AdItem(nativeAd, 0);
		results.add(adItem);

		// Publishing waits until the loader no longer reports loading, so a batch goes out
		// together rather than ad by ad; with three ads requested, the whole list is dispatched
		// once the last arrives.
		if (adLoader != null && !adLoader.isLoading()) {
			publishAdItems(results);
		}
	}
	private void publishAdItems(List<AdItem> results) {

		// The batch is sent as a DataChange with code 3 rather than as a plain list, and the
		// loaded flag is raised alongside it.
		dispatch(adItemsKey, DataChange.of(3, results));
		dispatch(adLoadedKey, true);
	}
}
