/*
 * Holds one intercepted video response and publishes its fields to bound views under the four key
 * constants. setVideoInfo must be called before load, which pushes the stream list, title, id and
 * image in that order. publishEntry pushes a single stream wrapped in a DataChange. startDownload
 * maps a stream back to its position in the response and hands both to the download manager.
 */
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

	private InterceptedResponse videoInfo;
	public DetailViewModel(Application app) {
		super(app);
	}

	public void publishEntry(StreamInfo stream) {
		dispatch(entriesKey, DataChange.of(4, stream));
	}
	public void setVideoInfo(InterceptedResponse response) {
		videoInfo = response;
	}
	public InterceptedResponse getVideoInfo() {
		return videoInfo;
	}
	public void load() {

		// load needs the response set first and throws IllegalStateException otherwise.
		if (videoInfo == null) { throw new IllegalStateException(StringDecoder.decode(new byte[]{}, "")); }
		dispatch(entriesKey, videoInfo.streams);
		dispatch(titleKey, videoInfo.title);
		dispatch(idKey, videoInfo.id);
		dispatch(imageKey, videoInfo.image);
	}
	public void startDownload(StreamInfo stream, boolean fastDownload) {
		// A missing response or a null stream silently starts nothing.
		if (videoInfo == null || stream == null) { return; }

		int index = -1;
		for (int i = 0; i < videoInfo.streams.size(); ++i) {

			// Matching is by reference, so the stream must be the very object taken from
			// videoInfo.streams; an equal copy leaves index at -1 and no download starts. For
			// streams [a, b, c] and stream b, the index is 1.
			if (stream == videoInfo.streams.get(i)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			// fastDownload is passed through as the RequestOptions flag.
			if (fastDownload) {
				DownloadManager.getInstance().start(videoInfo, index, new RequestOptions(true));
			} else
			{
				DownloadManager.getInstance().start(videoInfo, index, new RequestOptions(false));
			}
		}
	}
}
