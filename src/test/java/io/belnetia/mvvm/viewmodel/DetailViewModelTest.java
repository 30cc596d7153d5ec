/*
 * Drives DetailViewModel with a built video response and checks what it publishes on load and
 * which stream a download request starts. record() captures every bound value in order, so the
 * stream list and the title are read by index. Download tasks are told apart by a name-based UUID
 * of their stream URL, which taskId reproduces.
 */
package io.belnetia.mvvm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;

import io.belnetia.analytics.DownloadManager;
import io.belnetia.download.DownloadHost;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailViewModelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds one mp4 stream per URL, in the order given, so streams.get(i) holds urls[i].
     */
    private static InterceptedResponse video(String... urls) {
        InterceptedResponse response = new InterceptedResponse("http://127.0.0.1/page", "video", "http://127.0.0.1/i.jpg");
        for (String url : urls) {
            response.streams.add(new StreamInfo().setContainer("mp4").setUrls(new String[]{url}));
        }
        return response;
    }

    /**
     * Type-3 UUID of the URL's bytes in the platform charset; the assertions rely on the download
     * manager naming tasks the same way.
     */
    private static String taskId(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes()).toString();
    }

    @Test
    public void videoDetailDownloadsTheChosenStream() {
        DownloadHost.start();
        DetailViewModel detail = new DetailViewModel(app);
        List<Object> values = ViewModelsTest.record(detail);
        InterceptedResponse response = video("http://127.0.0.1:9/c", "http://127.0.0.1:9/d");
        detail.setVideoInfo(response);
        detail.load();
        // The first value must be the response's own stream list object, not a copy; the second is
        // the title passed to video().
        assertSame(response.streams, values.get(0));
        assertEquals("video", values.get(1));
        // Only stream 1 is started, so the task for stream 0's URL must not be downloading.
        detail.startDownload(response.streams.get(1), true);
        assertTrue(DownloadManager.getInstance().isDownloading(taskId("http://127.0.0.1:9/d")));
        assertFalse(DownloadManager.getInstance().isDownloading(taskId("http://127.0.0.1:9/c")));
    }
}
