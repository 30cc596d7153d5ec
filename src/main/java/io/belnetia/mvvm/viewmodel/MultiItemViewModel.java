/*
 * Keeps an array of intercepted responses for a list screen and publishes it under itemsKey,
 * either whole or one item at a time. setItems must come before publishItems and getItem.
 * Downloads start for a whole response at stream index 0.
 */
package io.belnetia.mvvm.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.ApplicationBinding;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;

import io.belnetia.analytics.DownloadManager;
import io.belnetia.analytics.RequestOptions;

import java.util.Arrays;

public class MultiItemViewModel extends ApplicationBinding
{
	public static final String statusKey = StringDecoder.decode(new byte[]{}, "");
	public static final String itemsKey = StringDecoder.decode(new byte[]{}, "");


	private InterceptedResponse[] items;

	public MultiItemViewModel(Application app) {
		super(app);
	}

	public void publishItem(InterceptedResponse response) {
		dispatch(itemsKey, DataChange.of(4, response));
	}
	public void setItems(InterceptedResponse[] items) {
		this.items = items;
	}
	public InterceptedResponse getItem(int pos) {

		// Positions outside 0 to length-1 return null instead of throwing; with no items set,
		// reading the length throws a NullPointerException.
		return pos >= 0 && pos < items.length ? items[pos] : null;
	}
	public void publishItems() {
		if (items == null) { throw new IllegalStateException(StringDecoder.decode(new byte[]{}, "")); }
		// Arrays.asList gives a fixed-size list backed by the array, so later writes to that array
		// show through the published list.
		dispatch(itemsKey, Arrays.asList(items));
	}
	public void startDownload(InterceptedResponse response, boolean fastDownload) {
		if (fastDownload) {
			// Always the response's first stream; the flag becomes the RequestOptions argument.
			DownloadManager.getInstance().start(response, 0, new RequestOptions(true));
		} else
		{
			DownloadManager.getInstance().start(response, 0, new RequestOptions(false));
		}
	}
}
