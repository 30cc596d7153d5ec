/*
 * Wraps a DownloadQueue so Android callers can enqueue, cancel and query downloads, and asks for
 * external-storage write permission before the first enqueue. The wrapper registers itself as the
 * queue's listener. Each queue callback goes first to every listener added through addListener,
 * then is broadcast again as a Parcelable event through the shared LocalMessageDispatcher. When
 * status reporting is on, the queued, finished, cancelled and error callbacks also broadcast a
 * fresh TaskManagerState snapshot. The completed count is kept here, not in the queue, so it
 * counts only finishes this instance has seen.
 */
package cn.uc.android.library.easydownload;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import cn.uc.android.library.easydownload.event.TaskAddedEvent;
import cn.uc.android.library.easydownload.event.TaskCancelEvent;
import cn.uc.android.library.easydownload.event.TaskCompletedEvent;
import cn.uc.android.library.easydownload.event.TaskErrorEvent;
import cn.uc.android.library.easydownload.event.TaskProgressEvent;
import cn.uc.android.library.easydownload.event.TaskStartedEvent;
import cn.uc.android.library.easydownload.state.TaskManagerState;
import cn.uc.android.library.easyipc.LocalMessageDispatcher;
import cn.uc.library.easydownload.DownloadQueue;
import cn.uc.library.easydownload.DownloadTask;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.easyseries.permission.PermissionHelper;

public class EasyDownloader implements DownloadAgent, DownloadQueue.QueueListener {

    /**
     * Created once in the constructor with this object as its listener, so every callback below
     * comes from this queue.
     */
    private DownloadQueue core;
    /**
     * Kept in add order and notified in that order, before any dispatcher broadcast. The same
     * listener added twice is called twice, and nothing removes listeners.
     */
    private List<DownloadQueue.QueueListener> listeners = new ArrayList<>();
    /**
     * Set only by a permission callback that does not report an explicit denial. Once true, later
     * calls enqueue directly without asking again.
     */
    private boolean permissionGranted;
    /**
     * Incremented only in onFinish, so cancellations and errors are not counted. It is never
     * reset.
     */
    private AtomicInteger completedCount = new AtomicInteger();
    /**
     * When true, the queued, finish, cancel and error callbacks also broadcast a stats snapshot;
     * the start and progress callbacks never do.
     */
    private boolean reportStatus;
    private Context context;

    public EasyDownloader(Context context,
                          DownloadTask.FetcherFactory factory,
                          final int defaultMaxRunning) {
        this.context = context;
        // Passes this wrapper as the queue's listener, so all queue events flow through the
        // callbacks below.
        core = new DownloadQueue(defaultMaxRunning, factory, null, this);
    }

    public void addListener(DownloadQueue.QueueListener listener) {
        listeners.add(listener);
    }

    /**
     * Enqueues a download, first requesting storage permission if this instance has not yet
     * recorded a grant. On a grant the method calls itself again with the same arguments, and that
     * call takes the enqueue branch. On a denial a long toast is shown and the task is dropped,
     * not queued.
     */
    public void startDownload(final String taskId, final List<String> urls, final String tmpPath, final String finalPath, final Object headers,
                              final int maxThreadCount, final boolean overwrite, final boolean deleteConfigOnComplete, final int priority) {
        if (!permissionGranted) {
            PermissionHelper.requestPermissions(this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, (permissions, grantResults) -> {
                // Only an explicit non-granted result for WRITE_EXTERNAL_STORAGE counts as denial.
                // For example, permissions=[WRITE_EXTERNAL_STORAGE] with
                // grantResults=[PERMISSION_DENIED] shows the toast, while empty or null arrays
                // fall through to the grant branch.
                if (permissions != null &&
                        permissions.length > 0 &&
                        Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) &&
                        grantResults != null && grantResults.length > 0 &&
                        grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this.context, "READ/WRITE permissions on external storage are required for this app to work correctly", Toast.LENGTH_LONG).show();
                } else {
                    this.permissionGranted = true;
                    // The recursion is at most one level deep, because permissionGranted is
                    // already true when the retry runs.
                    startDownload(taskId, urls, tmpPath, finalPath, headers, maxThreadCount, overwrite, deleteConfigOnComplete, priority);
                }
            });
        } else {
            core.enqueue(taskId, urls, tmpPath, finalPath, headers, maxThreadCount, overwrite, deleteConfigOnComplete, priority, null);
        }
    }

    @Override
    public void stopTask(String taskId) {
        core.cancel(taskId);
    }

    public void cancelAll() {
        core.cancelAll();
    }

    @Override
    public void setStatusReporting(boolean enabled) {
        reportStatus = enabled;
    }

    /**
     * Builds a new snapshot on each call: waiting, running and total counts come from the queue,
     * and completed comes from this instance's own counter.
     */
    @Override
    public TaskManagerState getStats() {
        return new TaskManagerState(
                core.getWaitingCount(), core.getRunningCount(), completedCount.get(), core.getTotalCount());
    }

    /**
     * True whenever the queue reports that it contains the id; no separate check of running state
     * is made here.
     */
    public boolean isRunning(String taskId) {
        return core.contains(taskId);
    }

    @Override
    public void setProfileWriteSpeed(boolean enabled) {
        // Stored as a JVM system property, so the setting applies to the whole process, not just
        // this instance.
        System.setProperty("easydownload.profile_write_speed", Boolean.toString(enabled));
    }

    @Override
    public void setProgressInterval(int intervalMillis) {
        // Stored as a decimal string (500 becomes "500") in a process-wide system property.
        System.setProperty("easydownload.report_progress_interval_msec", Integer.toString(intervalMillis));
    }

    /**
     * Notifies listeners, then broadcasts a TaskAddedEvent, then optionally a stats snapshot. The
     * other callbacks below keep the same listeners-first order.
     */
    @Override
    public void onTaskQueued(String taskId) {
        for (DownloadQueue.QueueListener listener : listeners) {
            listener.onTaskQueued(taskId);
        }
        LocalMessageDispatcher.getInstance().dispatch(
                "d_add_q",
                new TaskAddedEvent(taskId)
        );
        if (reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("", getStats());
        }
    }

    @Override
    public void onStarted(String taskId, Object tag, String contentType, long fileLength) {
        for (DownloadQueue.QueueListener listener : listeners) {
            listener.onStarted(taskId, tag, contentType, fileLength);
        }
        LocalMessageDispatcher.getInstance().dispatch(
                "",
                new TaskStartedEvent(taskId, contentType, fileLength)
        );
    }

    @Override
    public void onProgress(String taskId, Object tag, final long downloadedSize, final long totalSize, long speed) {
        for (DownloadQueue.QueueListener listener : listeners) {
            listener.onProgress(taskId, tag, downloadedSize, totalSize, speed);
        }
        LocalMessageDispatcher.getInstance().dispatch(
                "",
                new TaskProgressEvent(taskId, downloadedSize, totalSize, speed)
        );
    }

    @Override
    public void onFinish(String taskId, Object tag, long downloadedSize, long totalSize, File file) {
        // Incremented before listeners run, so a getStats call made from inside a listener already
        // includes this finish.
        completedCount.incrementAndGet();
        for (DownloadQueue.QueueListener listener : listeners) {
            listener.onFinish(taskId, tag, downloadedSize, totalSize, file);
        }
        // The event carries the file's absolute path, so this callback expects a non-null file.
        LocalMessageDispatcher.getInstance().dispatch(
                "",
                new TaskCompletedEvent(taskId, downloadedSize, totalSize, file.getAbsolutePath())
        );
        if (reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("", getStats());
        }
    }

    @Override
    public void onCancelled(String taskId, Object tag, File file) {
        for (DownloadQueue.QueueListener listener : listeners) {
            listener.onCancelled(taskId, tag, file);
        }
        LocalMessageDispatcher.getInstance().dispatch(
                "d_cancel",
                new TaskCancelEvent(taskId, file.getAbsolutePath())
        );
        if (reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("", getStats());
        }
    }

    /**
     * Listeners receive the original throwable; the broadcast carries only a small numeric code
     * and the message text, so it can be parcelled.
     */
    @Override
    public void onError(String taskId, Object tag, Throwable e) {
        for (DownloadQueue.QueueListener listener : listeners) {
            listener.onError(taskId, tag, e);
        }
        // 0 none, 1 unknown host, 2 socket timeout, 3 connect, 4 other java.net error, 5 no space left
        int errCode = 0;
        // Checks run from most to least specific. UnknownHostException, SocketTimeoutException and
        // ConnectException are java.net classes, so they must be tested before the package-prefix
        // test that yields 4. A java.io.IOException whose message contains "No space left" yields
        // 5.
        if (e != null) {
            if (e instanceof UnknownHostException) {
                errCode = 1;
            } else if (e instanceof SocketTimeoutException) {
                errCode = 2;
            } else if (e instanceof ConnectException) {
                errCode = 3;
            } else if (e.getClass().getCanonicalName().startsWith("java.net.")) {
                errCode = 4;
            } else if (e.getMessage() != null && e.getMessage().contains("No space left")) {
                errCode = 5;
            }
        }
        // A null throwable produces code 0 and an empty message.
        LocalMessageDispatcher.getInstance().dispatch(
                "d_err",
                new TaskErrorEvent(taskId, errCode, e != null ? e.getMessage() : ""));
        if (reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("", getStats());
        }
    }
}
