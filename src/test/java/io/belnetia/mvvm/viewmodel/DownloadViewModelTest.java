/*
 * Exercises DownloadViewModel against a local FileServer and the download service started by
 * DownloadHost. Each test starts a task through io.belnetia.analytics.DownloadManager and waits
 * for its partial file to grow. It then calls a view-model action and waits for the key that
 * action should raise on the queue fed by io.belnetia.download.DownloadManager subscriptions.
 * Events of all subscribed keys share one queue, in arrival order.
 */
package io.belnetia.mvvm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.uc.android.library.easydownload.event.TaskCancelEvent;
import cn.uc.android.library.easydownload.state.TaskManagerState;
import cn.uc.android.library.easydownload.storage.TaskInfo;
import cn.uc.library.easydownload.DownloadTaskTest.FileServer;

import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;

import io.belnetia.analytics.RequestOptions;
import io.belnetia.common.util.StorageDir;
import io.belnetia.download.DownloadHost;
import io.belnetia.download.DownloadManager;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadViewModelTest {

    /**
     * The file is 2 * 1024 * 1024 bytes, served with slow set in setUp, so a transfer is still
     * running when the test acts on it.
     */
    private final FileServer files = new FileServer(2 * 1024 * 1024);
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final DownloadViewModel viewModel = new DownloadViewModel();

    @Before
    public void setUp() {
        files.slow = true;
        DownloadHost.start();
        // Subscribing before any task starts means no event of these keys is missed; a key left
        // out here is never queued, and next() would time out on it.
        for (String key : new String[]{"d_all_load", "d_t_del", "d_all_del", "d_cancel"}) {
            DownloadManager.subscribe(key, event -> events.add(new Object[]{key, event}));
        }
    }

    @After
    public void tearDown() throws Exception {
        // Each test instance builds its own FileServer, so each must be shut down here.
        files.server.shutdown();
    }

    /**
     * Waits at most 200 × 50 ms = 10 s for the partial file, named title + ".mp4.tmp" under
     * StorageDir. If the file stays empty, this returns anyway and the later assertions fail. The
     * returned id is the type-3 UUID of the served URL.
     */
    private String start(String title) throws InterruptedException {
        InterceptedResponse response = new InterceptedResponse("http://127.0.0.1/", title, null);
        String url = files.server.url("/" + title).toString();
        response.streams.add(new StreamInfo().setContainer("mp4").setUrls(new String[]{url}));
        io.belnetia.analytics.DownloadManager.getInstance().start(response, 0, new RequestOptions(false));
        // until its first bytes are written: a task stopped before its transfer runs reports nothing
        File partial = new File(StorageDir.getStorageDir(), title + ".mp4.tmp");
        for (int i = 0; i < 200 && partial.length() == 0; i++) {
            Thread.sleep(50);
        }
        return UUID.nameUUIDFromBytes(url.getBytes()).toString();
    }

    /**
     * Events of other keys are taken off the queue and dropped. The loop fails only after a 20 s
     * poll brings nothing, so a steady flow of other keys keeps it waiting.
     */
    private Object next(String key) throws InterruptedException {
        for (Object[] event; (event = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (event[0].equals(key)) {
                return event[1];
            }
        }
        throw new AssertionError("no " + key);
    }

    @Test
    public void listLoadsAndDeletesThroughTheServiceWhileItsEventsStopAtTheHiddenNames() throws Exception {
        // observe's case labels are the hash codes of these keys, but the names they are checked against are hidden
        for (String key : new String[]{"d_t_del", "d_all_del", "d_all_load", "d_t_create", "d_add_q", "d_cancel", "d_err"}) {
            assertNull(key, viewModel.observe(key));
        }
        String id = start("one");
        viewModel.resumeAll();
        // resumeAll answers with a d_all_load list whose first entry is the task just started.
        assertEquals(id, ((TaskInfo) ((List<?>) next("d_all_load")).get(0)).taskId);
        viewModel.cancelDownload(id);
        assertEquals(id, next("d_t_del"));
        // Cancelling removes the partial file as well as the task.
        assertFalse(new File(StorageDir.getStorageDir(), "one.mp4.tmp").exists());
        start("two");
        viewModel.cancelAll();
        next("d_all_del");
        viewModel.resumeAll();
        assertTrue(((List<?>) next("d_all_load")).isEmpty());
    }

    @Test
    public void pausesATaskButResumingStopsAtTheHiddenNames() throws Exception {
        String id = start("three");
        viewModel.pauseDownload(id);
        assertEquals(id, ((TaskCancelEvent) next("d_cancel")).taskId);
        // Pausing, unlike cancelling, leaves the partial file on disk.
        assertTrue(new File(StorageDir.getStorageDir(), "three.mp4.tmp").isFile());
        // the play button restarts only rows of the list, and the list hears nothing (observe gives null)
        viewModel.restartDownload(id);
        // After 300 ms, no task may be running or pending, so the restart must not have queued
        // anything.
        Thread.sleep(300);
        TaskManagerState state = DownloadManager.getDownloader().getStats();
        assertEquals(0, state.runningTaskCount + state.pendingTaskCount);
    }
}
