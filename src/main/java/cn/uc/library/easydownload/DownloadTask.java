/*
 * Downloads one remote file into a local file, either as one stream or as byte ranges fetched in
 * parallel, and keeps per-segment progress in a sidecar ".downloadcfg" file so a later run can
 * resume. Builder checks the settings, and start() submits a TaskRunner to a process-wide thread
 * pool. The runner first waits for a single info fetcher to learn the length and range support. It
 * then keeps handing segments to content fetchers, which register in runningFetchers and wake the
 * runner through the task's monitor when they end. Any failure goes through fail(), which keeps
 * only the first error and cancels the task; the runner then stops all fetchers, may restart once
 * with one URL and one thread, and reports the result to the listener.
 */
package cn.uc.library.easydownload;

import cn.uc.android.library.easylog.Logger;
import cn.uc.library.easydownload.a.DownloadException;
import cn.uc.library.easydownload.a.ResponseCodeException;
import cn.uc.library.easydownload.a.SegmentException;
import cn.uc.library.easydownload.a.StreamException;
import cn.uc.library.easydownload.a.UrlException;
import cn.uc.library.easydownload.b.DownloadUrl;
import cn.uc.library.easydownload.b.IoWorker;
import cn.uc.library.easydownload.b.SegmentConfig;
import cn.uc.library.easydownload.b.SegmentConfig.SegmentInfo;
import cn.uc.library.easydownload.b.UrlList;
import cn.uc.library.easydownload.throttle.DownloadUtils;
import cn.uc.library.easydownload.throttle.EasyConfig;
import cn.uc.library.easydownload.throttle.SpeedTracker;
import cn.uc.library.easydownload.throttle.TransferStats;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载任务对象。
 */
@SuppressWarnings("unchecked")
public class DownloadTask {

    /**
     * Supplies the info and content fetchers; its retry count is read once, in the constructor.
     */
    private final FetcherFactory fetcherFactory;

    private final DownloadListener listener;

    /**
     * File the bytes are written into, which is finalFile when no temporary path was given;
     * resetThreadCount deletes it to discard partial data.
     */
    private final File outputFile;

    /**
     * Not final because fetchInfo fills it in from the server's suggested name when no final path
     * was given.
     */
    private File finalFile;

    private final boolean overwrite;

    private final boolean deleteConfigOnComplete;

    /**
     * Fixed byte size of each segment; 0 lets computeChunkSize pick the size from the remaining
     * bytes.
     */
    private final int segmentSize;

    private final SpeedTracker speedMeter;

    private final TransferStats writeProfiler;

    /**
     * Capped at 30 in the constructor; resetThreadCount can lower it to 1. It feeds the chunk size
     * and the async buffer count.
     */
    private int threadCount;

    /**
     * Retry budget shared by every content fetcher; it is decremented under the task lock, and
     * fail() is called once it goes below zero.
     */
    private int retryCount;

    private boolean asyncWrite;

    private boolean running;

    private boolean completed;

    /**
     * Set by shouldRestart; it ends downloadLoop's main loop, and call() then runs one more pass.
     */
    private boolean needRestart;

    /**
     * Once true, no further restart is requested, and downloadLoop keeps looping even while
     * needRestart is set.
     */
    private boolean restarted;

    /**
     * Set in fetchInfo's finally block; downloadLoop waits on the task monitor until it is set.
     */
    private boolean infoFetched;

    /**
     * Holds only the first failure, set by fail() under the lock; notifyResult reports it ahead of
     * cancellation.
     */
    private Throwable error;

    /**
     * Futures whose FetchTask has started and not yet finished; guarded by the task monitor.
     * stopFetchers waits until it is empty.
     */
    private Set<FetcherFuture> runningFetchers;

    /**
     * Created by fetchInfo only when asyncWrite is on; it lends read buffers and runs the file
     * writes on its own pool thread.
     */
    private IoWorker bufferPool;

    /**
     * Wraps the TaskRunner; every fetcher checks its cancelled state through checkCancelled to
     * learn that the task is stopping.
     */
    private FutureTask<Void> future;

    private UrlList urlPool;

    /**
     * Either passed to fetchers as is or, when it is a Map of String to List, looked up by the URL
     * string being fetched.
     */
    private Object headers;

    /**
     * Created by start() at the output path plus ".downloadcfg"; it holds the file length, the
     * segmented flag and the offsets of each segment.
     */
    private SegmentConfig progress;

    private Object tag;

    private DownloadTask(final UrlList urlPool, final File outputFile, final File finalFile, final Object headers,
                         final FetcherFactory fetcherFactory, final DownloadListener listener, final int threadCount,
                         final int segmentSize, final boolean overwrite, final boolean deleteConfigOnComplete,
                         final Object tag) {
        this.urlPool = urlPool;
        // When no temporary path is set, both fields refer to the same File object, so
        // notifyResult's reference check skips the rename.
        this.outputFile = outputFile != null ? outputFile : finalFile;
        this.finalFile = finalFile;
        this.headers = headers;
        this.fetcherFactory = fetcherFactory;
        this.listener = listener;
        // For example, a builder value of 50 becomes 30 threads.
        this.threadCount = Math.min(threadCount, 30);
        this.segmentSize = segmentSize;
        this.overwrite = overwrite;
        this.deleteConfigOnComplete = deleteConfigOnComplete;
        this.retryCount = fetcherFactory.getRetryCount();
        this.asyncWrite = EasyConfig.getBoolean("easydownload.enable_async_write", true);
        this.tag = tag;
        this.speedMeter = new SpeedTracker();
        // Write timing is collected only when this config flag is set; writeChunk then measures
        // each write.
        this.writeProfiler = EasyConfig.getBoolean("easydownload.profile_write_speed", false)
                ? new TransferStats() : null;
    }

    /**
     * 启动下载任务执行。
     */
    public void start() {
        // A task can be started only once; cancel does not clear future, so a cancelled task
        // cannot be started again.
        if (future != null) {
            throw new IllegalStateException("Task already started");
        }

        final String configPath = outputFile.getAbsolutePath() + ".downloadcfg";
        // The third argument is true when overwriting or when the output file is not yet on disk.
        progress = new SegmentConfig(configPath, threadCount, overwrite || !outputFile.isFile());
        runningFetchers = new HashSet<>();

        future = new FutureTask<>(new TaskRunner());
        submit(future);

        Logger.info("Started DownloadTask: threads=%d, segment_size=%d, overwrite_existing=%b, async_write=%b, "
                + "url=%s, output=%s", threadCount, segmentSize, overwrite, asyncWrite, urlPool, outputFile);
    }

    /**
     * 取消下载任务。
     */
    public void cancel() {
        if (future != null) {
            // cancel(true) returns false when the runner has already finished or was already
            // cancelled, so the runner will not report again and the listener is told here
            // instead. When it returns true, the runner's notifyResult reports the cancellation
            // itself.
            if (!future.cancel(true) && listener != null) {
                submit(this::notifyCancelled);
            }
        } else if (listener != null) {
            // Never started: there is no runner to report, so the callback runs on the pool.
            submit(this::notifyCancelled);
        }
    }

    private void notifyCancelled() {
        listener.onCancelled(outputFile);
    }

    /**
     * 任务是否在运行中。
     * @return 任务是否在运行中。
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Lets the inner classes start fetchers and the write worker on the same shared pool.
     */
    static void execute(final Runnable runnable) {
        submit(runnable);
    }

    /**
     * Only the first error is kept and the task is cancelled once; later failures from other
     * fetchers are dropped.
     */
    private void fail(final Throwable e) {
        synchronized (this) {
            if (this.error == null) {
                Logger.verbose("terminating task: %s", e);
                this.error = e;
                cancel();
            }
        }
    }

    /**
     * One pool shared by every DownloadTask, created lazily on the first submit.
     */
    private static ThreadPoolExecutor executor;

    private static void submit(Runnable runnable) {
        if (executor == null) {
            synchronized (DownloadTask.class) {
                if (executor == null) {
                    // With no core threads and a SynchronousQueue, each submit goes to an idle
                    // thread or starts a new one. The runner, every fetcher and the write worker
                    // therefore each get their own thread, and idle threads end after 30 seconds.
                    executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                            30L, TimeUnit.SECONDS,
                            new SynchronousQueue<>(),
                            new ThreadFactory() {
                                private final AtomicInteger counter = new AtomicInteger(1);

                                @Override
                                public Thread newThread(Runnable r) {
                                    Thread thread = new Thread(r);
                                    thread.setName("EasyDownload-pool-" + counter.getAndIncrement());
                                    return thread;
                                }
                            }
                    );
                    executor.allowCoreThreadTimeOut(true);
                }
            }
        }
        executor.execute(runnable);
    }

    public <T> T getTag() {
        // Unchecked cast; a wrong type shows up as a ClassCastException where the caller assigns
        // the result.
        return (T) tag;
    }

    private class TaskRunner implements Callable<Void> {

        /**
         * The report interval comes from config, with a default of 1000 ms; it also bounds each
         * wait in downloadLoop.
         */
        private final long reportIntervalMs = EasyConfig.getInt("easydownload.report_progress_interval_msec", 1000);

        @Override
        public Void call() {
            // Each pass of this loop is one download attempt; restarted allows at most two passes.
            while (true) {
                try {
                    running = true;
                    infoFetched = false;
                    // The download runs unless all three hold: progress is finished, finalFile is
                    // known, and its length matches the recorded one. For example, if progress
                    // says 10 MB of 10 MB is done but the final file has been deleted (length 0),
                    // the download runs again.
                    if (!isFinished() || finalFile == null || finalFile.length() != progress.getFileLength()) {
                        downloadLoop();
                    }
                } catch (Throwable e) {
                    // Interrupts and cancellation are not recorded as errors, so notifyResult
                    // reports them as a cancellation.
                    if (!(e instanceof InterruptedException) && !future.isCancelled()) {
                        fail(e);
                    }
                }

                // Held while stopping: fetchers' finish() calls need this monitor, and
                // stopFetchers' wait releases it so they can proceed.
                synchronized (DownloadTask.this) {
                    stopFetchers();
                    // A restart happens at most once. Only the first URL and a single thread are
                    // kept, and restarted stops a second restart.
                    if (needRestart && !restarted) {
                        urlPool.retainFirst();
                        resetThreadCount(1);
                        restarted = true;
                        Logger.verbose("now will restart task: %s", urlPool);
                    } else {
                        notifyResult();
                        progress.close();
                        running = false;
                        break;
                    }
                }
            }
            return null;
        }

        private boolean isFinished() {
            // When the length is unknown (stored as -1), only the completed flag can mark the task
            // finished.
            return completed || progress.hasFileLength() && progress.getFileLength() > 0 &&
                    progress.computeDownloadedSize() == progress.getFileLength();
        }

        private void downloadLoop() throws InterruptedException {
            // The info fetch runs on its own pool thread; its finish() call wakes the wait below
            // after infoFetched is set.
            fetchInfo();
            synchronized (DownloadTask.this) {
                if (!infoFetched) {
                    DownloadTask.this.wait();
                }
            }

            // The info fetch may already have marked the file as complete, or may have failed and
            // cancelled the task.
            if (isFinished()) {
                return;
            }

            // Sets the baseline that computeSpeed measures against.
            speedMeter.mark(progress.computeDownloadedSize());
            // 上次报告时间和开始报告(实际开始下载)时间
            long progressTime = System.currentTimeMillis();
            long startTime = progressTime;
            // 上次保存进度时间
            long saveTime = progressTime;
            // 主循环。启动下载任务，并每间隔一段时间或特定进度时上报进度。
            while (!needRestart || restarted) {
                // Stops when progress has no file length, as after an info fetch that failed
                // before recording one.
                if (!progress.hasFileLength()) {
                    break;
                }
                // Each pass may start one more segment fetcher; nothing starts when progress has
                // no segment to hand out.
                downloadSegment();
                long downloaded = progress.computeDownloadedSize();
                long fileLength = progress.getFileLength();
                // 检查上报进度条件是否达成
                if (System.currentTimeMillis() - progressTime >= reportIntervalMs) {
                    if (listener != null) {
                        long speed = speedMeter.computeSpeed(downloaded);
                        listener.onProgress(downloaded, fileLength, speed);
                        String writeSpeed = "0MB/s";
                        if (writeProfiler != null) {
                            writeSpeed = DownloadUtils.formatSize(writeProfiler.getBytesPerSecond());
                        }
                        Logger.verbose("tasks running: running=%d, %d, downloading: %d/%d, read=%s, write=%s, "
                                        + "time_remaining=%s", runningFetchers.size(), executor.getPoolSize(),
                                downloaded, fileLength, DownloadUtils.formatSize(speed), writeSpeed,
                                DownloadUtils.formatRemaining(speed, fileLength - downloaded));
                        progressTime = System.currentTimeMillis();
                        startTime = progressTime;
                    }
                    long now = System.currentTimeMillis();
                    // Both conditions must hold: at least 256 KiB new since the last save and at
                    // least 3 s since saving. For example, 300 KiB new after 2 s does not save.
                    // The check sits inside the report block, so it runs at most once per
                    // interval.
                    if (downloaded - progress.getSavedDownloadedSize() >= 256 * 1024 && now - saveTime >= 3 * 1000) {
                        progress.save();
                        saveTime = now;
                    }
                }

                synchronized (DownloadTask.this) {
                    // Checked under the lock so a fetcher's notify cannot slip in between this
                    // check and the wait.
                    if (completed || fileLength > 0 && downloaded == fileLength) {
                        break;
                    }
                    // This waits for the rest of the report interval, or until finish() notifies.
                    // For example, with a 1000 ms interval and 400 ms since startTime, it waits
                    // 600 ms; after 1000 ms or more it does not wait.
                    long timeout = Math.min(reportIntervalMs, reportIntervalMs -
                            (System.currentTimeMillis() - startTime));
                    if (timeout > 0) {
                        DownloadTask.this.wait(timeout);
                    }
                }
            }
        }

        /**
         * Runs with the task lock held; each cancel disconnects and interrupts its fetcher, and
         * each fetcher's finish() removes it and notifies.
         */
        private void stopFetchers() {
            // 尝试停止已经启动的下载线程
            for (FetcherFuture task : runningFetchers) {
                task.cancel(true);
            }
            // 等待下载线程停止
            while (runningFetchers.size() > 0) {
                try {
                    DownloadTask.this.wait();
                } catch (InterruptedException e) {
                    // The interrupt is ignored so the wait continues until every fetcher has left
                    // the set.
                    ;
                }
            }
            // 关闭异步写线程
            if (bufferPool != null) {
                // Shut down only after all fetchers stop, so no reader is still using its buffers.
                bufferPool.shutdown();
            }
        }

        private void notifyResult() {
            // The order of priority is error, then cancellation, then completion. If none applies,
            // as when the loop ended early without finishing, no callback is made.
            if (listener == null) {
                return;
            } else if (error != null) {
                // 在出错状态
                Logger.info("DownloadTask failed: %s, %s, cause: %s", urlPool, outputFile, error);
                listener.onError(error);
            } else if (future.isCancelled()) {
                // 在取消状态
                Logger.info("DownloadTask cancelled: %s, %s", urlPool, outputFile);
                listener.onCancelled(outputFile);
            } else {
                // Recomputed because the loop can end without a segment setting completed.
                completed = isFinished();
                if (completed) {
                    // 已经下载完成
                    if (outputFile != finalFile) {
                        // 之前如果使用到临时文件则将临时文件改名为正式文件；改名失败时数据仍在临时文件中，报告出错
                        if (!outputFile.renameTo(finalFile)) {
                            listener.onError(new IOException("cannot rename " + outputFile + " to " + finalFile));
                            return;
                        }
                    }
                    Logger.info("DownloadTask completed: %s, %s", urlPool, finalFile);
                    // Sizes come from progress, not from the renamed file.
                    long downloaded = progress.computeDownloadedSize();
                    long fileLength = progress.getFileLength();
                    listener.onCompleted(downloaded, fileLength, finalFile);
                    // Config removal happens only after a successful completion and rename.
                    if (deleteConfigOnComplete) {
                        progress.delete();
                    }
                }
            }
        }

        private void fetchInfo() {
            // The factory is asked for a new fetcher on every attempt, including a restart.
            final FileInfoFetcher fetcher = fetcherFactory.createInfoFetcher();
            if (fetcher == null) {
                // Thrown on the runner thread; call() records it through fail().
                throw new IllegalStateException("requesting FileInfoFetcher failed");
            }
            DownloadTask.execute(new FetcherFuture(fetcher, new FetchTask() {
                @Override
                public void doFetch() {
                    try {
                        checkCancelled();
                        boolean fileSupportsRange = tryRequestInfo(fetcher);
                        long fileLength = fetcher.getContentLength();
                        // With no final path, the name comes from the server and the file goes in
                        // outputFile's directory.
                        if (finalFile == null) {
                            String fileName = fetcher.getSuggestedName();
                            if (fileName != null) {
                                fileName = toFileName(fileName);
                            }
                            if (fileName == null) {
                                throw new IllegalStateException("must provide suggested file name for urls:"
                                        + " " + urlPool);
                            }
                            finalFile = new File(outputFile.getParentFile(), fileName);
                        }
                        // If the final file already has the server's length, it is treated as
                        // downloaded and no content fetchers are started; not so while it is
                        // itself written with progress recorded, as a last segment gives it full
                        // length early.
                        boolean mayCompleted = fileLength > 0 && finalFile.isFile() &&
                                fileLength == finalFile.length() && (outputFile != finalFile || !progress.hasFileLength());
                        // For example, if the server reports 5000 bytes and a separate final file
                        // already holds 5000 bytes, nothing is fetched and notifyResult reports
                        // completion.
                        if (mayCompleted) {
                            completed = true;
                            Logger.info("file was already downloaded: %s", urlPool);
                        } else {
                            if (progress.hasFileLength()) {
                                // 本地已有信息
                                boolean shouldRestart = fileLength > 0 && fileSupportsRange && !restarted;
                                if (!shouldRestart) {
                                    // 请求范围下载失败则直接重头下载
                                    Logger.warn("range download not supported, the file will be re-downloaded: %s",
                                            urlPool);
                                    resetThreadCount(1);
                                } else if (!progress.isSegmented() || progress.getFileLength() != fileLength) {
                                    // 文件长度与进度文件中已存在且不等则重头下载
                                    Logger.warn("file length not matched(%d, %d, %b), the file will be re-downloaded: "
                                                    + "%s",
                                            progress.getFileLength(), fileLength, progress.isSegmented(), urlPool);
                                    resetThreadCount(0);
                                }
                            } else {
                                // 新任务，直接设置文件信息，并保存当前进度
                                progress.setFileLength(fileLength > 0 ? fileLength : -1);
                                progress.setSegmented(fileSupportsRange);
                                progress.save();
                            }
                            if (listener != null) {
                                listener.onStarted(fetcher.getContentType(), fileLength);
                            }
                            if (asyncWrite) {
                                // 异步写线程
                                int bufferCount = 2 * threadCount;
                                bufferPool = IoWorker.create(bufferCount, 64 * 1024);
                                DownloadTask.execute(bufferPool);
                            }
                        }
                    } catch (Throwable e) {
                        if (!future.isCancelled()) {
                            fail(e);
                        }
                    } finally {
                        // Set in finally so the runner is woken even after a failure.
                        infoFetched = true;
                        finish();
                    }
                }
            }));
        }

        private String toFileName(String name) {
            // The name is the text after the last slash or backslash. For example, "a/b\c.zip"
            // gives "c.zip", while "dir/", "." and ".." give null.
            String baseName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
                return null;
            }
            return baseName;
        }

        private boolean tryRequestInfo(FileInfoFetcher fetcher) {
            // Ranges are asked for only when there is no saved progress or the saved progress is
            // segmented, and never after a restart.
            boolean segmented = (!progress.hasFileLength() || progress.isSegmented()) && !restarted;
            // Each URL is tried at most once, in the order next() returns them.
            int count = urlPool.size();
            Throwable exception = null;
            DownloadUrl url = null;
            while (--count >= 0) {
                try {
                    url = urlPool.next();
                    URL fetchUrl = url.getUrl(segmented);
                    Object headers = DownloadTask.this.headers;
                    if (DownloadUtils.isMapOf(DownloadTask.this.headers, String.class, List.class)) {
                        headers = ((Map) headers).get(fetchUrl.toString());
                    }
                    fetcher.sendRequest(fetchUrl, headers);
                    checkCancelled();
                    // When not segmented, the first URL that answers is kept and ranges are not
                    // used.
                    if (!segmented) {
                        urlPool.replace(url);
                        return false;
                    } else if (!fetcher.supportsRange()) {
                        // 不支持断点续传时尝试下一个URL
                        continue;
                    }
                    // The address the fetcher ended up at is saved, so content fetchers can use
                    // it.
                    url.setRedirectedUrl(fetcher.getUrl());
                    return true;
                } catch (Throwable e) {
                    exception = e;
                    // Stream errors, interrupts and cancellation stop at once and are rethrown.
                    // Other errors mark the URL failed and try the next one.
                    if (e instanceof StreamException || e instanceof InterruptedException ||
                            future.isCancelled()) {
                        break;
                    }
                    urlPool.markFailed(url);
                    if (count <= 0) {
                        break;
                    }
                }
            }
            // If an earlier URL failed and later ones only lacked range support, the earlier error
            // is still rethrown here. When no URL failed and none supported ranges, the result is
            // false with no error.
            if (exception != null) {
                sneakyThrow(exception);
            }
            return false;
        }

        private void resetThreadCount(int threadCount) {
            // A positive count replaces the thread count; 0 or less keeps the current one. Either
            // way progress is reset and the partial output file is deleted.
            if (threadCount <= 0) {
                threadCount = DownloadTask.this.threadCount;
            } else {
                DownloadTask.this.threadCount = threadCount;
            }
            progress.reset(threadCount);
            outputFile.delete();
        }

        private int computeChunkSize(long offset, long total) {
            // An unknown length gives one segment that covers the whole stream.
            if (total <= 0) {
                return Integer.MAX_VALUE;
            }
            int minChunkSize = 512 * 1024;
            int maxChunkSize = 30 * 1024 * 1024;
            long remaining = total - offset;
            // The remaining bytes are split across threads, clamped to between 512 KiB and 30 MiB.
            // For example, 100 MiB remaining over 3 threads is about 33.3 MiB, so 30 MiB is used;
            // 1 MiB over 3 threads is 349525 bytes, so 512 KiB is used.
            return (int)Math.max(Math.min(remaining / threadCount, maxChunkSize), minChunkSize);
        }

        private void downloadSegment() {
            // The downloaded size from progress is passed as the offset.
            int chunkSize = segmentSize > 0 ? segmentSize : computeChunkSize(progress.readDownloadedSize(),
                    progress.getFileLength());
            final SegmentInfo segment = progress.nextSegment(chunkSize);
            if (segment == null) {
                return;
            }

            final FileContentFetcher fetcher = fetcherFactory.createContentFetcher();
            if (fetcher == null) {
                throw new IllegalStateException("requesting FileContentFetcher failed");
            }
            DownloadTask.execute(new FetcherFuture(fetcher, new FetchTask() {
                @Override
                public void doFetch() {
                    RandomAccessFile writer = null;
                    // Each retry reopens the range from segment.startOffset, which has moved past
                    // the bytes already written, so a retry resumes where the last attempt
                    // stopped.
                    while (true) {
                        try {
                            checkCancelled();
                            openSegment(fetcher, segment);
                            // A new handle is opened per attempt and closed in finally, then
                            // placed at this segment's start.
                            writer = new RandomAccessFile(outputFile, "rw");
                            writer.seek(segment.startOffset);
                            if (asyncWrite) {
                                readSegmentAsync(segment, fetcher, writer);
                            } else {
                                readSegmentSync(segment, fetcher, writer);
                            }
                            // The whole task is complete when this segment has no end offset, as a
                            // single unbounded stream, or when the total downloaded equals the
                            // file length.
                            completed = segment.endOffset <= 0 || progress.getFileLength() > 0 &&
                                    progress.computeDownloadedSize() == progress.getFileLength();
                            break;
                        } catch (Throwable e) {
                            synchronized (DownloadTask.this) {
                                // shouldRestart returning true means the whole task will
                                // restart, so this segment stops without using a retry.
                                // Retries are shared by all segments: with getRetryCount() of 3,
                                // the fourth failure across the task calls fail().
                                if (restarted || future.isCancelled() || shouldRestart(e)) {
                                    break;
                                } else if (decrementRetry() < 0) {
                                    fail(e);
                                    break;
                                }
                            }
                        } finally {
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Always reached after the retry loop; finish() then removes this fetcher and
                    // wakes the runner.
                    progress.releaseSegment(segment);
                    finish();
                }
            }));
        }

        private boolean shouldRestart(Throwable e) {
            // These exception types request a whole-task restart unless the task is cancelled.
            boolean stopAll = (e instanceof SegmentException || e instanceof UrlException ||
                    e instanceof DownloadException);
            if (stopAll && !needRestart && !future.isCancelled()) {
                needRestart = true;
            }
            // 如果响应码异常，并且已支持分段下载且已下载不足1MB则重新下载
            if (!restarted && e instanceof ResponseCodeException && progress.isSegmented() &&
                    progress.computeDownloadedSize() < 1024 * 1024) {
                needRestart = true;
            }
            // This may already be true from another segment's failure, so this segment stops as
            // well.
            return needRestart;
        }

        /**
         * Each URL is tried in turn until one opens the range. The length check below can also
         * send the loop to the next URL.
         */
        private void openSegment(FileContentFetcher fetcher, SegmentInfo segment) {
            boolean segmented = progress.isSegmented();
            DownloadUrl url = null;
            while (true) {
                try {
                    url = urlPool.next();
                    URL fetchUrl = url.getUrl(segmented);
                    Object headers = DownloadTask.this.headers;
                    if (DownloadUtils.isMapOf(DownloadTask.this.headers, String.class, List.class)) {
                        headers = ((Map) headers).get(fetchUrl.toString());
                    }
                    fetcher.openRange(fetchUrl, segmented, segment.startOffset, segment.endOffset, headers);
                    checkCancelled();
                    if (!segmented) {
                        break;
                    } else {
                        long length = fetcher.getContentLength();
                        long expectedLength = progress.getFileLength();
                        // In segmented mode every range response must report the full file length,
                        // not the length of the range; a different value raises DownloadException,
                        // which shouldRestart turns into a task restart.
                        if (length != expectedLength) {
                            throw new DownloadException("invalid file length: orig=" + expectedLength +
                                    ", curr=" + length);
                        }
                        break;
                    }
                } catch (Throwable e) {
                    if (!(e instanceof InterruptedException) && !future.isCancelled()) {
                        // When markFailed returns true, the next URL is tried.
                        if (url != null && urlPool.markFailed(url)) {
                            continue;
                        } else if (url != null && url.isRedirected() && url.getRedirectedUrl() != url.getOriginalUrl()) {
                            // 如果使用的是跳转后的地址，则重置跳转标识，下次从原始地址开始
                            url.setRedirected(false);
                            continue;
                        }
                    }
                    // Interrupts, cancellation and the last failure are rethrown to doFetch's
                    // retry logic.
                    sneakyThrow(e);
                }
            }

            // url is set here because the loop exits only after a successful open. The fetcher's
            // final address is kept for later segments.
            if (url.getRedirectedUrl() == null && progress.isSegmented()) {
                url.setRedirectedUrl(fetcher.getUrl());
            }
        }

        private void readSegmentSync(SegmentInfo segment, FileContentFetcher fetcher, RandomAccessFile writer)
                throws IOException {
            byte[] buffer = new byte[64 * 1024];
            while (true) {
                // A short read means the stream has ended, and the next call returns 0, which ends
                // the loop.
                int length = this.readFully(fetcher, buffer);
                if (length <= 0) {
                    break;
                }
                this.writeChunk(writer, buffer, length);
                // The offset advances only after the write, so a retry after a failed write
                // refetches that chunk.
                segment.startOffset += length;
                progress.updateSegment(segment);
                checkCancelled();
            }
        }

        private void readSegmentAsync(final SegmentInfo segment, final FileContentFetcher fetcher,
                                      final RandomAccessFile writer) throws Throwable {
            final AtomicInteger pendingWriteCount = new AtomicInteger();
            while (true) {
                // A null buffer ends reading for this segment.
                final byte[] buffer = DownloadTask.this.bufferPool.acquireBuffer();
                if (buffer != null) {
                    int length = 0;
                    try {
                        length = this.readFully(fetcher, buffer);
                        if (length <= 0) {
                            break;
                        }
                        pendingWriteCount.incrementAndGet();
                        final int writeLength = length;
                        bufferPool.submit(() -> writeChunkAsync(writer, buffer, writeLength, pendingWriteCount,
                                segment));
                        checkCancelled();
                    } finally {
                        // The buffer is returned here only when no write job took it, which
                        // includes a read that threw before setting length.
                        if (length <= 0) {
                            DownloadTask.this.bufferPool.releaseBuffer(buffer);
                        }
                    }
                } else {
                    break;
                }
            }

            // 等待异步写操作结束
            if (pendingWriteCount.get() > 0) {
                // The worker is given a countdown after the writes already queued, and this thread
                // waits until it runs.
                CountDownLatch latch = new CountDownLatch(1);
                bufferPool.submit(latch::countDown);
                latch.await();
            }
            // 抛出异步操作中的异常
            if (bufferPool.getError() != null) {
                throw bufferPool.getError();
            }
        }

        private void writeChunkAsync(RandomAccessFile writer, byte[] buffer, int length, AtomicInteger pendingWriteCount,
                                     SegmentInfo segment) throws IOException {
            try {
                // Runs on the worker thread and shares the handle with the reading thread, which
                // closes it only after its wait.
                writeChunk(writer, buffer, length);
                segment.startOffset += length;
                progress.updateSegment(segment);
            } finally {
                // The buffer and the pending count are released even if the write throws. The
                // offset advances only after a successful write, and before the count drops, so
                // a reader that sees no pending write also sees the offset.
                bufferPool.releaseBuffer(buffer);
                pendingWriteCount.decrementAndGet();
            }
        }

        /**
         * Fills the buffer unless the stream ends first. For example, with a 64 KiB buffer and 40
         * KiB left, it returns 40 KiB, and the next call returns 0.
         */
        private int readFully(FileContentFetcher fetcher, byte[] buffer) throws IOException {
            int length = buffer.length;
            int readCount = 0;
            while (readCount < length) {
                int count = fetcher.read(buffer, readCount, length - readCount);
                if (count != -1) {
                    readCount += count;
                } else {
                    break;
                }
            }
            return readCount;
        }

        /**
         * Writes at the handle's file pointer, which advances each time, so chunks land back to
         * back from the segment's start.
         */
        private void writeChunk(RandomAccessFile writer, byte[] buffer, int length) throws IOException {
            if (writeProfiler != null) {
                long startTime = System.nanoTime();
                writer.write(buffer, 0, length);
                writeProfiler.add(length, System.nanoTime() - startTime);
            } else {
                writer.write(buffer, 0, length);
            }
        }

        private int decrementRetry() {
            // Returns the value after decrementing; the lock is reentrant when the caller already
            // holds it.
            synchronized (DownloadTask.this) {
                return --retryCount;
            }
        }

        private void checkCancelled() {
            // Cancellation becomes an InterruptedException, which callers treat as a stop rather
            // than an error.
            if (future.isCancelled()) {
                sneakyThrow(new InterruptedException());
            }
        }

        // 不声明受检异常而直接抛出
        private <T extends Throwable> void sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Each subclass's doFetch must end by calling finish(), or stopFetchers would wait forever.
     */
    private abstract class FetchTask implements Callable<Void> {

        private FetcherFuture fetcher;

        @Override
        public Void call() {
            return execute();
        }

        public final Void execute() {
            synchronized (DownloadTask.this) {
                // A fetcher that starts after the runner is done does nothing and is never
                // registered, so it needs no finish().
                if (!future.isDone()) {
                    runningFetchers.add(fetcher);
                } else {
                    return null;
                }
            }
            doFetch();
            return null;
        }

        /**
         * Called from the FetcherFuture constructor, so it is set before the task can run.
         */
        private void setFetcher(FetcherFuture fetcher) {
            this.fetcher = fetcher;
        }

        /**
         * Closes the response and wakes the runner thread waiting on the task monitor, whether it
         * is in downloadLoop or stopFetchers.
         */
        void finish() {
            synchronized (DownloadTask.this) {
                fetcher.closeResponse();
                runningFetchers.remove(fetcher);
                DownloadTask.this.notify();
            }
        }

        public abstract void doFetch();
    }

    private class FetcherFuture extends FutureTask<Void> {

        private Fetcher fetcher;

        private FetcherFuture(Fetcher fetcher, FetchTask task) {
            super(task);
            this.fetcher = fetcher;
            task.setFetcher(this);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Disconnects first so a blocked read returns or fails, then interrupts the thread.
            fetcher.disconnect();
            return super.cancel(mayInterruptIfRunning);
        }

        private void closeResponse() {
            fetcher.closeResponse();
        }

    }

    /**
     * 获取器基类接口。
     */
    public interface Fetcher {

        /**
         * 关闭服务器的响应。
         */
        void closeResponse();

        /**
         * 断开服务器连接。
         */
        void disconnect();

        /**
         * 获取实际的下载地址。
         * @return 下载地址。
         */
        URL getUrl();

        /**
         * 获取下载文件总大小。
         * @return 总大小。
         */
        long getContentLength();

    }


    /**
     * 文件信息获取器接口。
     */
    public interface FileInfoFetcher extends Fetcher {

        /**
         * 向服务器发送请求并获取文件信息。
         * @param url 下载地址。
         * @param headers 请求头。
         */
        void sendRequest(URL url, Object headers);

        /**
         * 服务器是否支持断点续传。
         * @return 是否支持断点续传。
         */
        boolean supportsRange();

        /**
         * 获取建议的默认文件名。
         * @return 建议的默认文件名。
         */
        String getSuggestedName();

        /**
         * 获取下载文件的内容类型。
         * @return 下载文件的内容类型。
         */
        String getContentType();

    }

    /**
     * 文件内容获取器接口。
     */
    public interface FileContentFetcher extends Fetcher {

        /**
         * 向服务器开始请求下载数据。
         * @param url 下载地址。
         * @param segmented 支持断点续传。
         * @param startOffset 下载起始位置。
         * @param endOffset 下载结束位置。
         * @param headers 请求头。
         */
        void openRange(URL url, boolean segmented, long startOffset, long endOffset, Object headers);


        /**
         * 读取下载数据，最多读取指定长度，直到服务器不再提供数据。
         * @param buffer 写入的缓冲区。
         * @param offset 写入缓存的偏移值。
         * @param length 要求读取的长度，实际读取的长度可能小于此值。
         * @return 实际读取的长度。
         * @throws IOException 读取出错时抛出。
         */
        int read(byte[] buffer, int offset, int length) throws IOException;

    }

    /**
     * 下载获取器工厂接口。
     */
    public interface FetcherFactory<T> {

        /**
         * 生成文件信息获取器对象。
         * @return 文件信息获取器对象。
         */
        FileInfoFetcher createInfoFetcher();

        /**
         * 生成文件内容获取器对象。
         * @return 文件内容获取器对象。
         */
        FileContentFetcher createContentFetcher();

        /**
         * 网络错误时允许的最大重试次数。
         * @return 最大重试次数。
         */
        int getRetryCount();

    }

    /**
     * 下载进度回调接口。
     */
    public interface DownloadListener {

        /**
         * 文件获取成功时的回调。
         * @param contentType 文件内容类型。
         * @param fileLength 文件大小。
         */
        void onStarted(String contentType, long fileLength);

        /**
         * 下载进度变化时的回调。
         * @param downloaded 已下载大小。
         * @param fileLength 文件总大小。
         * @param speed 当前速度。
         */
        void onProgress(long downloaded, long fileLength, long speed);

        /**
         * 下载成功完成时的回调。
         * @param downloaded 已下载大小。
         * @param fileLength 文件总大小。
         * @param file 下载后的文件对象。
         */
        void onCompleted(long downloaded, long fileLength, File file);

        /**
         * 下载任务被中断时的回调。
         * @param file 下载的文件对象。
         */
        void onCancelled(File file);

        /**
         * 下载出错时的回调。
         * @param cause 错误的异常。
         */
        void onError(Throwable cause);

    }

    /**
     * 任务创建构建器。
     */
    public static class Builder {

        private List<String> urls = new ArrayList<>();

        private FetcherFactory fetcherFactory;

        private String tmpOutputPath;

        private String finalOutputPath;

        private Object headers;

        private int maxThreadCount;

        private int segmentSize;

        private boolean overwrite;

        private boolean deleteConfigOnComplete;

        private DownloadListener listener;

        private Object tag;

        public Builder() {
            // Defaults to the config value, or 3.
            this.maxThreadCount = EasyConfig.getInt("easydownload.max_seg_count", 3);
        }

        /**
         * 设置文件下载获取器工厂。
         * @param fetcherFactory 文件下载获取器工厂。
         * @return 当前构建器对象。
         */
        public Builder setFetcherFactory(FetcherFactory fetcherFactory) {
            this.fetcherFactory = fetcherFactory;
            return this;
        }

        /**
         * 设置文件下载回调对象。
         * @param listener 文件下载回调对象。
         * @return 当前构建器对象。
         */
        public Builder setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }


        /**
         * 设置最大线程数。
         * @param maxThreadCount 最大线程数。
         * @return 当前构建器对象。
         */
        public Builder setMaxThreadCount(int maxThreadCount) {
            this.maxThreadCount = maxThreadCount;
            return this;
        }

        /**
         * 添加文件下载地址。
         * @param urls 文件下载地址。
         * @return 当前构建器对象。
         */
        public Builder addUrls(List<String> urls) {
            this.urls.addAll(urls);
            return this;
        }

        /**
         * 设置输出临时文件路径。
         * @param tmpOutputFilePath 输出临时文件路径。
         * @return 当前构建器对象。
         */
        public Builder setTmpOutputPath(String tmpOutputFilePath) {
            this.tmpOutputPath = tmpOutputFilePath;
            return this;
        }

        /**
         * 设置输出最终文件路径。
         * @param finalOutputFilePath 输出最终文件路径。
         * @return 当前构建器对象。
         */
        public Builder setFinalOutputPath(String finalOutputFilePath) {
            this.finalOutputPath = finalOutputFilePath;
            return this;
        }

        /**
         * 设置头信息。
         * @param headers 头信息。
         * @return 当前构建器对象。
         */
        public Builder setHeaders(Object headers) {
            this.headers = headers;
            return this;
        }

        /**
         * 设置是否覆盖已下载文件。
         * @param overwrite 是否覆盖已下载文件。
         * @return 当前构建器对象。
         */
        public Builder setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        /**
         * 设置完成时是否删除下载配置文件。
         * @param deleteConfigOnComplete 是否删除下载配置文件。
         * @return 当前构建器对象。
         */
        public Builder setDeleteConfigOnComplete(boolean deleteConfigOnComplete) {
            this.deleteConfigOnComplete = deleteConfigOnComplete;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * 生成任务对象。
         * @return 生成的任务对象。
         */
        public DownloadTask build() {
            if (fetcherFactory == null) {
                throw new IllegalStateException("downloader cannot be null");
            }
            // A segmentSize of 0 means computeChunkSize picks the size.
            if (segmentSize < 0) {
                throw new IllegalStateException("segmentSize must not be less than 0");
            }
            if (maxThreadCount <= 0) {
                throw new IllegalStateException("maxThreadCount must be greater than 0");
            }
            if (urls.isEmpty()) {
                throw new IllegalArgumentException("url cannot be null");
            }
            if (tmpOutputPath == null && finalOutputPath == null) {
                throw new IllegalArgumentException("Either tmpOutputFilePath or finalOutputFilePath must not be " +
                        "null");
            }

            UrlList urlPool = new UrlList();
            // One malformed URL rejects the whole build.
            for (String urlString : urls) {
                try {
                    URL url = new URL(urlString);
                    urlPool.add(new DownloadUrl(url));
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("URL is malformed: " + urlString);
                }
            }

            // An empty path counts as unset and gives null.
            File tmpOutputFile = prepareFile(tmpOutputPath);
            File finalOutputFile = prepareFile(finalOutputPath);

            // A null temporary file makes the task write straight into the final file.
            return new DownloadTask(urlPool, tmpOutputFile, finalOutputFile, headers, fetcherFactory,
                    listener, maxThreadCount, segmentSize, overwrite, deleteConfigOnComplete, tag);
        }

        /**
         * Called at build time, so its side effects happen before start(). An existing regular
         * file is deleted when overwrite is set, an existing non-file is rejected, and missing
         * parent directories are created.
         */
        private File prepareFile(String path) {
            if (path == null || path.length() == 0) {
                return null;
            } else {
                File file = new File(path);
                if (file.exists()) {
                    if (!file.isFile()) {
                        throw new IllegalArgumentException("Path exists but not a file: " + file);
                    } else if (overwrite) {
                        file.delete();
                    }
                }
                File folder = file.getParentFile();
                if (folder != null && !folder.exists()) {
                    folder.mkdirs();
                }
                return file;
            }
        }

    }

}
