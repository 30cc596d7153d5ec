/*
 * Runs one whole download through the app's download service. A FileServer from DownloadTaskTest
 * serves 300 KiB, DownloadManager.start queues the found stream, and the test polls until the file
 * lands in the storage folder. It then restores the saved tasks and checks that the request
 * options and the title were stored with the task.
 */
package io.belnetia.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.uc.android.library.easydownload.storage.TaskInfo;
import cn.uc.library.easydownload.DownloadTaskTest.FileServer;

import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;

import io.belnetia.common.util.StorageDir;
import io.belnetia.download.DownloadHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void downloadsAFoundVideoThroughTheService() throws Exception {
        FileServer files = new FileServer(300 * 1024);
        DownloadHost.start();
        DownloadManager queue = DownloadManager.getInstance();
        InterceptedResponse response = new InterceptedResponse("http://127.0.0.1/page", "clip", null);
        response.streams.add(new StreamInfo().setContainer("mp4").setUrls(new String[]{files.url()}));
        // A name-based UUID of the stream URL's bytes, always the same for the same URL, which is
        // how the test finds the task in the manager.
        String taskId = UUID.nameUUIDFromBytes(files.url().getBytes()).toString();

        queue.start(response, 0, new RequestOptions(true));
        // Right after start, the task already counts as downloading.
        assertTrue(queue.isDownloading(taskId));
        // Polls every 50 ms, for ten seconds at most.
        for (int i = 0; i < 200 && !queue.isDownloaded(response, 0); i++) {
            Thread.sleep(50);
        }
        assertTrue(queue.isDownloaded(response, 0));
        assertFalse(queue.isDownloading(taskId));
        // The file name comes from the title and the stream's container: "clip" and "mp4".
        assertArrayEquals(files.data, Files.readAllBytes(new File(StorageDir.getStorageDir(), "clip.mp4").toPath()));
        files.server.shutdown();

        // the request options ride with the task as its extended data
        BlockingQueue<List<TaskInfo>> loaded = new LinkedBlockingQueue<>();
        // Restored tasks are published under "d_all_load". The queue hands the list to this
        // thread, which waits up to 20 seconds for it.
        io.belnetia.download.DownloadManager.subscribe("d_all_load", loaded::add);
        io.belnetia.download.DownloadManager.getDownloader().restoreTasks();
        for (TaskInfo task : loaded.poll(20, TimeUnit.SECONDS)) {
            if (task.taskId.equals(taskId)) {
                // RequestOptions(true) is stored as the JSON {"fastDownload":true}.
                assertEquals("{\"fastDownload\":true}", task.extendedData);
                assertEquals("clip", task.title);
            }
        }
    }
}
