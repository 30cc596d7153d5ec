package io.belnetia.mvvm.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.ApplicationBinding;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;

import io.belnetia.analytics.DownloadManager;
import io.belnetia.analytics.RequestOptions;

public class DetailViewModel extends ApplicationBinding
{
	public static final String titleKey = StringDecoder.decode(new byte[]{}, "");
	public static final String idKey = StringDecoder.decode(new byte[]{}, "");
	public static final String imageKey = StringDecoder.decode(new byte[]{}, "");
	public static final String entriesKey = StringDecoder.decode(new byte[]{}, "");

	private InterceptedResponse currentItem;
	public DetailViewModel(Application app) {
		super(app);
	}

	public void publishEntry(StreamInfo row) {
		dispatch(entriesKey, DataChange.of(4, row));
	}
	public void publishResponse(InterceptedResponse response) {
		currentItem = response;
	}
	public InterceptedResponse getVideoInfo() {
		return currentItem;
	}
	public void load() {

		if (currentItem == null) { throw new IllegalStateException(StringDecoder.decode(new byte[]{}, "")); }
		dispatch(entriesKey, currentItem.streams);
		dispatch(titleKey, currentItem.title);
		dispatch(idKey, currentItem.id);
		dispatch(imageKey, currentItem.image);
	}
	public void startDownload(StreamInfo row, boolean active) {
		if (currentItem == null || row == null) { return; }

		int index = -1;
		for (int i = 0; i < currentItem.streams.size(); ++i) {

			if (row == currentItem.streams.get(i)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			if (active) {
				DownloadManager.getInstance().start(currentItem, index, new RequestOptions(true));
			} else
			{
				DownloadManager.getInstance().start(currentItem, index, new RequestOptions(false));
			}
		}
	}
}
