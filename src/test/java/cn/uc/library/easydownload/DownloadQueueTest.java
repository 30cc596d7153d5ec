/*
 * Checks that a DownloadQueue with a limit of one runs a single task at a time and starts waiting
 * tasks by priority, with equal priorities in the order queued. The file server is slowed so the
 * first task is still running while the others are queued. A latch counts finishes and errors, and
 * the lists record the finish order and the running count at each start.
 */
package cn.uc.library.easydownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.uc.library.easydownload.DownloadTaskTest.FileServer;
import cn.uc.library.easydownload.fetch.DefaultFetcherFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadQueueTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsAtMostNTasksHigherPriorityFirst() throws Exception {
        FileServer files = new FileServer(48 * 1024);
        files.slow = true;
        List<String> finished = new CopyOnWriteArrayList<>();
        List<Integer> running = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(4);
        // A one-element array lets the anonymous listener read the queue, which is assigned only
        // after the listener is built.
        DownloadQueue[] queue = new DownloadQueue[1];
        queue[0] = new DownloadQueue(1, new DefaultFetcherFactory(), null, new DownloadQueue.QueueListener() {
            @Override public void onProgress(String id, Object tag, long current, long total, long speed) { }
            @Override public void onCancelled(String id, Object tag, File output) { }
            @Override public void onError(String id, Object tag, Throwable e) { done.countDown(); }
            @Override public void onTaskQueued(String id) { }

            @Override
            public void onStarted(String id, Object tag, String chunk, long total) {
                // Recorded at each start; all four values must be 1, so no two tasks overlap.
                running.add(queue[0].getRunningCount());
            }

            @Override
            public void onFinish(String id, Object tag, long current, long total, File output) {
                finished.add(id);
                done.countDown();
            }
        });

        // Id and priority pairs: low 0, mid 1, high 5, high2 5.
        for (String[] task : new String[][]{{"low", "0"}, {"mid", "1"}, {"high", "5"}, {"high2", "5"}}) {
            String path = new File(folder.getRoot(), task[0]).getPath();
            assertTrue(queue[0].enqueue(task[0], Collections.singletonList(files.url()), null, path, null,
                    1, false, true, Integer.parseInt(task[1]), null));
        }
        // low starts at once because the queue is empty, and the other three wait.
        assertEquals(1, queue[0].getRunningCount());
        assertEquals(3, queue[0].getWaitingCount());

        // An error also counts down, so a failed task shows up in the finish-order assertion
        // rather than as a timeout.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // low finishes first because it was already running; then the two priority-5 tasks in
        // queued order, then mid at 1.
        assertEquals(Arrays.asList("low", "high", "high2", "mid"), finished);
        assertEquals(Arrays.asList(1, 1, 1, 1), running);
        files.server.shutdown();
    }
}
