/*
 * Runs the segmented downloader end to end against a loopback HTTP server. FileServer serves one
 * seeded random file and records every Range header it receives. Result turns the listener
 * callbacks into latches. Each test builds a DownloadTask, starts it, waits on the latch and then
 * compares the bytes on disk. Several tests first leave temp files, progress configs or a blocking
 * folder in the temporary folder, which steers the task into resuming, starting over or failing.
 * The last two tests call IoWorker and Backoff directly.
 */
package cn.uc.library.easydownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.uc.library.easydownload.a.ResponseCodeException;
import cn.uc.library.easydownload.b.IoWorker;
import cn.uc.library.easydownload.b.SegmentConfig;
import cn.uc.library.easydownload.fetch.DefaultFetcherFactory;
import cn.uc.library.easydownload.throttle.Backoff;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTaskTest {

    /** Serves one file from a loopback server, with or without Range support, optionally slowly. */
    public static class FileServer extends Dispatcher {
        /**
         * Filled from a Random seeded with the file's own size, so any two servers of the same
         * size serve identical bytes.
         */
        public final byte[] data;
        public final MockWebServer server = new MockWebServer();
        /**
         * Every request's Range header in arrival order, with "null" for a request that sent none.
         * It is a copy-on-write list because the server's threads add to it while the test thread
         * reads it.
         */
        public final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * When false, Range headers are still recorded but ignored, so every answer is a full 200
         * body.
         */
        public boolean rangeSupport = true;
        /**
         * When true, the body is sent at 16 KiB every 20 ms, about 800 KiB/s per response, so a
         * test has time to cancel partway through.
         */
        public boolean slow;

        public FileServer(int size) {
            data = new byte[size];
            new Random(size).nextBytes(data);
            server.setDispatcher(this);
        }

        public String url() {
            return server.url("/video.mp4").toString();
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String range = request.getHeader("Range");
            ranges.add(String.valueOf(range));
            int start = 0, end = data.length - 1;
            MockResponse response = new MockResponse();
            if (range != null && rangeSupport) {
                // Only the forms "bytes=start-end" and "bytes=start-" are parsed. For
                // "bytes=100-", split drops the trailing empty piece and leaves one bound, so end
                // stays at the last byte.
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                if (bounds.length > 1) {
                    // A requested end beyond the file is clamped: "bytes=0-9999999" on the
                    // 3145851-byte file gives end 3145850.
                    end = Math.min(end, Integer.parseInt(bounds[1]));
                }
                // For example, "bytes=0-1" yields a 206 with Content-Range "bytes 0-1/3145851" and
                // a two-byte body.
                response.setResponseCode(206).setHeader("Accept-Ranges", "bytes")
                        .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            // Without a usable range, start and end still span the whole file, so the default 200
            // response carries every byte.
            response.setBody(new Buffer().write(data, start, end - start + 1));
            return slow ? response.throttleBody(16 * 1024, 20, TimeUnit.MILLISECONDS) : response;
        }
    }

    /**
     * Whichever of completed, cancelled or error fires first releases done. The fields are
     * volatile because the callbacks run on the task's threads while the test reads them.
     */
    static class Result implements DownloadTask.DownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Released by the first progress report; the resume test waits on it so it knows bytes are
         * flowing before it cancels.
         */
        final CountDownLatch progressed = new CountDownLatch(1);
        volatile File completed;
        volatile File cancelled;
        volatile Throwable error;

        @Override public void onStarted(String contentType, long fileLength) { }
        @Override public void onProgress(long downloaded, long fileLength, long speed) { progressed.countDown(); }
        @Override public void onCompleted(long downloaded, long fileLength, File file) { completed = file; done.countDown(); }
        @Override public void onCancelled(File file) { cancelled = file; done.countDown(); }
        @Override public void onError(Throwable cause) { error = cause; done.countDown(); }

        void await() throws InterruptedException {
            // Fails the test instead of hanging when no final callback arrives within 20 seconds.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FileServer files = new FileServer(3 * 1024 * 1024 + 123);

    @After
    public void tearDown() throws Exception {
        files.server.shutdown();
    }

    private DownloadTask task(File out, Result result) {
        // Each task writes into out + ".tmp" and is expected to finish at out, using up to three
        // threads. Its progress config then sits beside the temp file as ".tmp.downloadcfg".
        return new DownloadTask.Builder()
                .addUrls(Collections.singletonList(files.url()))
                .setTmpOutputPath(out.getPath() + ".tmp")
                .setFinalOutputPath(out.getPath())
                .setFetcherFactory(new DefaultFetcherFactory())
                .setMaxThreadCount(3)
                .setListener(result)
                .build();
    }

    /** Waits for the task and checks that it completed with the served bytes in out. */
    private void assertCompleted(Result result, File out) throws Exception {
        result.await();
        assertEquals(out, result.completed);
        assertArrayEquals(files.data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void downloadsInSeveralRangeSegments() throws Exception {
        File out = new File(folder.getRoot(), "a.mp4");
        Result result = new Result();
        task(out, result).start();
        assertCompleted(result, out);
        // The first request asks only for bytes 0 and 1. At least four recorded requests show that
        // the file arrived over several requests after that probe, not in one.
        assertEquals("bytes=0-1", files.ranges.get(0));
        assertTrue(files.ranges.toString(), files.ranges.size() >= 4);
    }

    @Test
    public void downloadsWithoutRangeSupport() throws Exception {
        // The opening two-byte request is now answered with the whole file and status 200, and the
        // task must still end with exactly the served bytes.
        files.rangeSupport = false;
        File out = new File(folder.getRoot(), "b.mp4");
        Result result = new Result();
        task(out, result).start();
        assertCompleted(result, out);
    }

    @Test
    public void resumesACancelledDownloadToTheSameBytes() throws Exception {
        files.slow = true;
        // Set before the start and cleared once the task is cancelled, so only this download runs
        // with the 100 ms interval.
        System.setProperty("easydownload.report_progress_interval_msec", "100");
        File out = new File(folder.getRoot(), "c.mp4");
        Result first = new Result();
        DownloadTask task = task(out, first);
        task.start();
        assertTrue(first.progressed.await(20, TimeUnit.SECONDS));
        // At the throttled rate, 200 ms lets about 160 KiB more arrive on each open connection, so
        // the cancel leaves a partly filled temp file.
        Thread.sleep(200);
        task.cancel();
        System.clearProperty("easydownload.report_progress_interval_msec");
        first.await();
        // A cancel reports the temp file, not out, and leaves the progress config beside it for
        // the next run.
        assertEquals(new File(out.getPath() + ".tmp"), first.cancelled);
        assertTrue(new File(out.getPath() + ".tmp.downloadcfg").isFile());

        files.slow = false;
        files.ranges.clear();
        Result second = new Result();
        task(out, second).start();
        assertCompleted(second, out);
        // the second run asks only for what the first one left
        for (String range : files.ranges.subList(1, files.ranges.size())) {
            assertTrue(files.ranges.toString(), !range.startsWith("bytes=0-"));
        }
    }

    @Test
    public void notFoundEndsInAnErrorWithoutRetrying() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two 404s are queued so that a retry would be answered and counted rather than left
        // waiting on an empty queue, which gives the count of 1 its meaning.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        File out = new File(folder.getRoot(), "d.mp4");
        Result result = new Result();
        new DownloadTask.Builder()
                .addUrls(Collections.singletonList(server.url("/missing").toString()))
                .setFinalOutputPath(out.getPath())
                .setFetcherFactory(new DefaultFetcherFactory())
                .setListener(result)
                .build().start();
        result.await();

        assertTrue(String.valueOf(result.error), result.error instanceof ResponseCodeException);
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void startsOverWhenTheProgressChecksumIsWrong() throws Exception {
        File out = new File(folder.getRoot(), "e.mp4");
        // A 10-byte temp file of zeros and a 64-byte config of 0x01 bytes are leftovers the task
        // cannot match to this download. The task must discard them and still produce the full
        // file.
        Files.write(new File(out.getPath() + ".tmp").toPath(), new byte[10]);
        byte[] damaged = new byte[64];
        Arrays.fill(damaged, (byte) 1);
        Files.write(new File(out.getPath() + ".tmp.downloadcfg").toPath(), damaged);
        Result result = new Result();
        task(out, result).start();
        assertCompleted(result, out);
    }

    @Test
    public void resumesIntoTheFinalFileWhoseLastSegmentCameFirst() throws Exception {
        // a stopped run without a temp path: the last segment is written, the first is not
        File out = new File(folder.getRoot(), "f.mp4");
        // half is 1572925, so bytes 1572925 to 3145850 are written at their own offsets and the
        // bytes before them stay unwritten.
        int half = files.data.length / 2;
        // The config sits at out + ".downloadcfg" because a task built without a temp path writes
        // straight into out.
        SegmentConfig config = new SegmentConfig(out.getPath() + ".downloadcfg", 2, true);
        config.setFileLength(files.data.length);
        config.setSegmented(true);
        config.nextSegment(half);
        SegmentConfig.SegmentInfo last = config.nextSegment(files.data.length);
        // Raising the second segment's start to its end leaves it nothing to fetch, while the
        // first segment stays at its start.
        last.startOffset = last.endOffset;
        config.updateSegment(last);
        config.close();
        try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
            file.seek(half);
            file.write(files.data, half, files.data.length - half);
        }
        Result result = new Result();
        new DownloadTask.Builder()
                .addUrls(Collections.singletonList(files.url()))
                .setFinalOutputPath(out.getPath())
                .setFetcherFactory(new DefaultFetcherFactory())
                .setMaxThreadCount(2)
                .setListener(result)
                .build().start();
        assertCompleted(result, out);
    }

    @Test
    public void aFailedRenameIsAnError() throws Exception {
        File out = new File(folder.getRoot(), "g.mp4");
        Result result = new Result();
        DownloadTask task = task(out, result);
        // the final name is taken by a folder after the task was built
        assertTrue(new File(out, "other").mkdirs());
        task.start();
        result.await();

        assertNull(result.completed);
        assertTrue(String.valueOf(result.error), result.error instanceof IOException);
        // The failed move must leave the temp file in place with every byte.
        assertArrayEquals(files.data, Files.readAllBytes(new File(out.getPath() + ".tmp").toPath()));
    }

    @Test
    public void stoppedWorkerWakesEveryThreadWaitingForABuffer() throws Throwable {
        IoWorker worker = IoWorker.create(1, 16);
        // A buffer is taken here first. The WAITING check below then proves that the two waiters
        // block instead of getting one at once.
        worker.acquireBuffer();
        new Thread(worker).start();
        List<String> buffers = new CopyOnWriteArrayList<>();
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(() -> {
                try {
                    // Each waiter records what acquireBuffer returned, or the exception it threw,
                    // so the list shows how every waiter was released.
                    buffers.add(String.valueOf(worker.acquireBuffer()));
                } catch (Throwable e) {
                    buffers.add(e.toString());
                }
            });
            waiters[i].start();
        }
        for (Thread waiter : waiters) {
            // Both threads must be parked before shutdown, so the test covers waking blocked
            // callers, not turning away new ones.
            while (waiter.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        Thread.sleep(100);
        worker.shutdown();
        for (Thread waiter : waiters) {
            // The 5 s limit means a waiter that is never woken leaves its entry missing, and the
            // assertion fails instead of the test hanging.
            waiter.join(5000);
        }
        assertEquals(Arrays.asList("null", "null"), buffers);
    }

    @Test
    public void backoffWaitsItsInitialDelayWhenTheStepsOutnumberTheRange() throws Exception {
        long start = System.nanoTime();
        new Backoff(100, 100, 5).backoff();
        // The call must not return before 100 ms have passed. nanoTime is used because it is
        // monotonic.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
    }
}
