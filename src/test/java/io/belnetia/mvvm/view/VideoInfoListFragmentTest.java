/*
 * Shows the list sheet for two intercepted videos and checks the second row's title and size. It
 * then taps that row's download button and checks that a download started and that the row's icons
 * changed. video builds the responses for this test and for VideoInfoFragmentTest.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;

import io.belnetia.R;
import io.belnetia.analytics.DownloadManager;
import io.belnetia.download.DownloadHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoListFragmentTest {

    /**
     * Builds a response with one 720p stream of 1.5 MB whose only URL is the video's own, so every
     * row shows "1.5 MB".
     */
    static InterceptedResponse video(String title, String url) {
        InterceptedResponse response = new InterceptedResponse(url, title, null);
        response.streams.add(new StreamInfo().setUrls(new String[]{url}).setSize("1.5 MB").setQuality("720p"));
        return response;
    }

    @Test
    public void listsTheVideosAndDownloadsOne() throws Exception {
        DownloadHost.start();
        ScreenHost host = ScreenHost.start(new ScreenHost.Root());

        Bundle bundle = new Bundle();
        bundle.putParcelableArray(VideoInfoListFragment.ARG_VIDEO_INFOS, new InterceptedResponse[]{
                video("First", "http://127.0.0.1/a.mp4"), video("Second", "http://127.0.0.1/b.mp4")});
        VideoInfoListFragment sheet = new VideoInfoListFragment();
        sheet.setArguments(bundle);
        sheet.show(host, true);
        ScreenHost.idle(400);

        RecyclerView list = sheet.getView().findViewById(R.id.rv_list);
        // Row 1 is the second response, titled "Second".
        View row = list.getChildAt(1);
        assertEquals(View.VISIBLE, sheet.getView().getVisibility());
        assertEquals("Second", ((TextView) row.findViewById(R.id.tv_video_title)).getText().toString());
        assertEquals("1.5 MB", ((TextView) row.findViewById(R.id.tv_video_size)).getText().toString());

        row.findViewById(R.id.iv_download).performClick();
        // Download ids are name-based UUIDs of the URL's bytes, so a given URL always maps to the
        // same id; getBytes here uses the platform charset.
        assertTrue(DownloadManager.getInstance().isDownloading(
                UUID.nameUUIDFromBytes("http://127.0.0.1/b.mp4".getBytes()).toString()));
        // After the click the download icon switches to the eye drawable, and the fire badge below
        // is hidden.
        assertEquals(R.drawable.ic_eye_24dp,
                shadowOf(((ImageView) row.findViewById(R.id.iv_download)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.iv_download_fire).getVisibility());
    }
}
