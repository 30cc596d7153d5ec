/*
 * Keeps download tasks in a database and in memory, and drives the transfers through an
 * EasyDownloader whose task events it listens to. Tasks are loaded lazily into a map by id and a
 * queue; addTask, startTask, restoreTasks and resumeUnfinishedTasks call ensureLoaded before
 * reading them. Transport callbacks move each task between states 0 (new, cancelled or failed), 1
 * (queued), 2 (started) and 3 (completed), updating both the cached TaskInfo and the database.
 * Changes are announced through LocalMessageDispatcher events; with status reporting on, queue,
 * finish, cancel, error and removal events are followed by fresh stats.
 */
package cn.uc.android.library.easydownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.uc.android.library.easydownload.state.TaskManagerState;
import cn.uc.android.library.easydownload.storage.PrefsUtil;
import cn.uc.android.library.easydownload.storage.TaskDatabase;
import cn.uc.android.library.easydownload.storage.TaskInfo;
import cn.uc.android.library.easyipc.LocalMessageDispatcher;
import cn.uc.android.library.easylog.Logger;
import cn.uc.library.easydownload.DownloadQueue;
import cn.uc.library.easydownload.throttle.DownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation for {@link DownloadManager}.
 */
public class DownloadManagerImpl implements DownloadManager, DownloadQueue.QueueListener {

    private final TaskDatabase database;

    /**
     * Null until ensureLoaded runs; volatile so the unlocked first check there sees a fully built
     * list. New tasks are added at the front.
     */
    private volatile LinkedList<TaskInfo> taskQueue;

    /**
     * Holds the same TaskInfo objects as taskQueue, keyed by task id; transport callbacks update
     * them through this map.
     */
    private final Map<String, TaskInfo> taskMap = new ConcurrentHashMap<>();

    /**
     * When true, state changes and removals also dispatch d_pmgr_st with the current stats.
     */
    private boolean reportStatus;

    private final EasyDownloader transport;

    private Context context;

    public DownloadManagerImpl(Context context, EasyDownloader transport) {
        this.context = context;
        this.database = new TaskDatabase(context);
        this.transport = transport;
        // The transport's task events then arrive at the onTaskQueued, onStarted, onProgress,
        // onFinish, onCancelled and onError methods below.
        this.transport.addListener(this);
    }

    public void resumeUnfinishedTasks() {
        // use_db becomes true after the first load in ensureLoaded; until then this returns
        // without touching the database.
        boolean useDb = PrefsUtil.getBooleanPref(context, "use_db");
        if (!useDb) {
            return;
        }
        this.ensureLoaded(false);
        if (this.taskQueue == null) {
            return;
        }
        List<TaskInfo> shouldRestore = new ArrayList<>();
        // Collects tasks left queued (1) or started (2), visiting the tail of the queue first.
        Iterator<TaskInfo> iterator = this.taskQueue.descendingIterator();
        while (iterator.hasNext()) {
            TaskInfo taskInfo = iterator.next();
            if (taskInfo.state == 1 || taskInfo.state == 2) {
                shouldRestore.add(taskInfo);
            }
        }
        if (shouldRestore.isEmpty()) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager != null ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        // With Wi-Fi connected, tasks restart highest priority first, each with at most 3 threads
        // and no overwrite; clearing the list then skips the reset below.
        if (wifi != null && wifi.isConnected()) {
            Collections.sort(shouldRestore, (o1, o2) -> compareByPriority(o1, o2));
            for (TaskInfo taskInfo : shouldRestore) {
                this.startTask(taskInfo.taskId, 3, false);
            }
            shouldRestore.clear();
        }
        // without wifi the interrupted tasks are reset instead of resumed
        if (!shouldRestore.isEmpty()) {
            // Both the cached states and the stored rows are reset.
            for (TaskInfo taskInfo : shouldRestore) {
                taskInfo.state = 0;
            }
            this.database.resetActiveTasks();
        }
    }

    /**
     * Sorts descending, so priority 5 comes before 2; Collections.sort is stable, so equal
     * priorities keep their collected order.
     */
    private static int compareByPriority(TaskInfo taskInfo, TaskInfo taskInfo2) {
        if (taskInfo.priority > taskInfo2.priority) {
            return -1;
        } else if (taskInfo.priority < taskInfo2.priority) {
            return 1;
        }
        return 0;
    }

    @Override
    public void addTask(String taskId, List<String> urls, String tmpOutputFilePath,
                        String finalOutputFilePath, Object taskParams, int maxThreadCount, boolean overwrite,
                        int priority, String title, String iconUrl, int customFlags, String extendedData) {
        if (TextUtils.isEmpty(taskId)) {
            Logger.warn("taskId is null, will not start DownloadTask");
            return;
        }
        if (urls.isEmpty()) {
            Logger.warn("url is null, will not start DownloadTask");
            return;
        }
        // A task the transport is already running is left as it is, record untouched.
        if (this.transport.isRunning(taskId)) {
            return;
        }
        // Stored tasks are loaded first so an id added earlier, even one read from the database,
        // is found in taskMap rather than inserted twice.
        this.ensureLoaded(false);
        TaskInfo taskInfo = this.taskMap.get(taskId);
        if (taskInfo == null) {
            taskInfo = new TaskInfo();
            taskInfo.setUrls(urls);
            taskInfo.taskId = taskId;
            taskInfo.tmpOutputFilePath = tmpOutputFilePath;
            taskInfo.finalOutputFilePath = finalOutputFilePath;
            taskInfo.priority = priority;
            taskInfo.title = title;
            taskInfo.iconUrl = iconUrl;
            taskInfo.customFlags = customFlags;
            taskInfo.extendedData = extendedData;
            taskInfo.state = 0;
            setTaskParams(taskInfo, taskParams);
            // The database row comes first: if the insert fails, the task is not tracked in memory
            // and no download starts.
            boolean inserted = this.database.insertTask(taskInfo);
            if (!inserted) {
                Logger.warn("failed to insert download task into database");
                return;
            }
            this.taskMap.put(taskId, taskInfo);
            this.taskQueue.addFirst(taskInfo);
            LocalMessageDispatcher.getInstance().dispatch("d_t_create", taskInfo);
        } else if (taskInfo.state == 3) {
            // state 3: already completed
            this.transport.onFinish(taskId, null, taskInfo.downloadedBytes, taskInfo.fileLength, new File(taskInfo.finalOutputFilePath));
            // A completed task starts no download; the call above reports it through the transport
            // with the stored byte counts and final file.
            Logger.info("DownloadTask already completed");
            return;
        } else if (!urls.isEmpty() || taskParams != null) {
            taskInfo.setUrls(urls);
            setTaskParams(taskInfo, taskParams);
            TaskInfo clone = new TaskInfo();
            clone.taskId = taskId;
            clone.setUrls(urls);
            setTaskParams(clone, taskParams);
            this.database.updateTask(clone);
        }
        // New or existing, the download starts with the caller's arguments rather than the stored
        // record's.
        this.transport.startDownload(taskId, urls, tmpOutputFilePath, finalOutputFilePath, taskParams, maxThreadCount, overwrite, true, priority);
    }

	/**
	 * A Map of String to List becomes the headers by url; anything else goes through asListOf as
	 * header name/value pairs.
	 */
	private static void setTaskParams(TaskInfo taskInfo, Object taskParams) {
        if (DownloadUtils.isMapOf(taskParams, String.class, List.class)) {
            try {
                taskInfo.setHeadersByUrl((Map<String, List<String>>) taskParams);
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("taskParams must be type of either List<String> or Map<String, List<String>>");
            }
        } else {
            taskInfo.setHeaders(DownloadUtils.asListOf(taskParams, String.class));
        }
    }

    @Override
    public void startTask(String taskId, int maxThreadCount, boolean overwrite) {
        if (TextUtils.isEmpty(taskId)) {
            Logger.warn("taskId is null, will not start DownloadTask");
            return;
        }
        if (this.transport.isRunning(taskId)) {
            return;
        }
        this.ensureLoaded(false);
        TaskInfo taskInfo = this.taskMap.get(taskId);
        // Unlike addTask, an unknown id is ignored without a warning.
        if (taskInfo == null) {
            return;
        } else if (taskInfo.state == 3) {
            this.transport.onFinish(taskId, null, taskInfo.downloadedBytes, taskInfo.fileLength, new File(taskInfo.finalOutputFilePath));
            Logger.info("DownloadTask already completed");
            return;
        }
        // Urls, paths, headers and priority come from the stored TaskInfo; only the thread count
        // and overwrite come from the caller.
        this.transport.startDownload(taskId, taskInfo.getUrls(), taskInfo.tmpOutputFilePath,
                taskInfo.finalOutputFilePath, taskInfo.getTaskParams(), maxThreadCount, overwrite,
                true, taskInfo.priority);
    }

    @Override
    public void stopTask(String taskId) {
        this.transport.stopTask(taskId);
    }

    @Override
    public void removeTask(String taskId) {
        // The transfer is stopped before the record and files are removed.
        this.stopTask(taskId);
        TaskInfo taskInfo = this.taskMap.remove(taskId);
        if (taskInfo != null && this.taskQueue != null) {
            this.taskQueue.remove(taskInfo);
        }
        long affected = this.database.deleteTask(taskId);
        // Files are deleted only when a database row was removed and the cached record supplies
        // the paths.
        if (affected > 0L && taskInfo != null) {
            // With a temp path, its .downloadcfg file and the temp file are deleted; otherwise the
            // .downloadcfg beside the final file is; the final file goes in both cases.
            if (taskInfo.tmpOutputFilePath != null && taskInfo.tmpOutputFilePath.length() > 0) {
                DownloadUtils.deleteFile(taskInfo.tmpOutputFilePath + ".downloadcfg");
                DownloadUtils.deleteFile(taskInfo.tmpOutputFilePath);
            } else {
                DownloadUtils.deleteFile(taskInfo.finalOutputFilePath + ".downloadcfg");
            }
            DownloadUtils.deleteFile(taskInfo.finalOutputFilePath);
        }
        // The delete event is sent even when no task had this id.
        LocalMessageDispatcher.getInstance().dispatch("d_t_del", taskId);
        if (this.reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("d_pmgr_st", this.getStats());
        }
    }

    @Override
    public void removeAll() {
        // All transfers are cancelled before memory and the database are cleared.
        this.release();
        taskMap.clear();
        if (this.taskQueue != null) {
            this.taskQueue.clear();
        }
        this.database.deleteAllTasks();
        LocalMessageDispatcher.getInstance().dispatch("d_all_del", null);
        if (this.reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("d_pmgr_st", this.getStats());
        }
    }

    public void release() {
        this.transport.cancelAll();
    }

    @Override
    public void setStatusReporting(boolean reporting) {
        this.reportStatus = reporting;
    }

    @Override
    public TaskManagerState getStats() {
        // Only the completed count comes from the cached queue; e.g. 3 tasks in state 3 out of 5
        // give completedTaskCount 3 and totalTaskCount 5, other figures come from the transport.
        int completed = 0;
        if (this.taskQueue != null) {
            for (TaskInfo info : this.taskQueue) {
                if (info.state == 3) {
                    completed += 1;
                }
            }
        }
        TaskManagerState stats = this.transport.getStats();
        stats.completedTaskCount = completed;
        // Before the first load completedTaskCount is 0 and totalTaskCount keeps the transport's
        // value.
        if (this.taskQueue != null) {
            stats.totalTaskCount = this.taskQueue.size();
        }
        return stats;
    }

    @Override
    public void setProfileWriteSpeed(boolean enabled) {
        this.transport.setProfileWriteSpeed(enabled);
    }

    @Override
    public void setProgressInterval(int intervalMillis) {
        this.transport.setProgressInterval(intervalMillis);
    }

    @Override
    public void onTaskQueued(String pTaskId) {
        // State 1 marks a task waiting in the queue; resumeUnfinishedTasks restarts these along
        // with state 2.
        this.updateStatus(pTaskId, 1, null);
        if (this.reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("d_pmgr_st", this.getStats());
        }
    }

    @Override
    public void onStarted(String pTaskId, Object pTag, String pMimeType, long pFileLength) {
        // Once the file info is in, the mime type and length are recorded and the task moves to
        // state 2.
        this.updateTaskFile(pTaskId, pMimeType, pFileLength);
    }

    @Override
    public void onProgress(String pTaskId, Object pTag, long pDownloadedBytes, long pTotalBytes, long pSpeedInBytes) {
        this.updateDownloadedBytes(pTaskId, pDownloadedBytes);
    }

    @Override
    public void onFinish(String taskId, Object tag, long pDownloadedBytes, long totalBytes, File pFile) {
        // The downloaded bytes are stored, then state 3 and the actual file path.
        this.updateDownloadedBytes(taskId, pDownloadedBytes);
        this.updateStatus(taskId, 3, pFile.getAbsolutePath());
        if (this.reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("d_pmgr_st", this.getStats());
        }
    }

    @Override
    public void onCancelled(String taskId, Object tag, File file) {
        // Cancel and error both return the task to state 0; only onFinish marks it completed.
        this.updateStatus(taskId, 0, null);
        if (this.reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("d_pmgr_st", this.getStats());
        }
    }

    @Override
    public void onError(String taskId, Object tag, Throwable error) {
        this.updateStatus(taskId, 0, null);
        if (this.reportStatus) {
            LocalMessageDispatcher.getInstance().dispatch("d_pmgr_st", this.getStats());
        }
    }

    @Override
    public void restoreTasks() {
        this.ensureLoaded(true);
    }

    /**
     * Loads all tasks from the database once. The second null check under the lock keeps two
     * threads from both querying, and the queue is published only after the map holds its tasks.
     * Setting use_db lets resumeUnfinishedTasks run on later starts.
     */
    private void ensureLoaded(boolean dispatchRestore) {
        if (this.taskQueue == null) {
            synchronized (this) {
                if (this.taskQueue == null) {
                    LinkedList<TaskInfo> loaded = new LinkedList<>(this.database.queryAllTasks());
                    for (TaskInfo taskInfo : loaded) {
                        this.taskMap.put(taskInfo.taskId, taskInfo);
                    }
                    this.taskQueue = loaded;
                    PrefsUtil.setBooleanPref(this.context, "use_db", true);
                }
            }
        }
        // d_all_load is sent on every restoreTasks call, whether the load happened now or earlier,
        // carrying the shared queue itself.
        if (dispatchRestore) {
            LocalMessageDispatcher.getInstance().dispatch("d_all_load", this.taskQueue);
        }
    }

    private void updateTaskFile(String taskId, String mimeType, long fileLength) {
        // The cached TaskInfo is updated if present; the database gets a TaskInfo with only the id
        // and changed fields, written even for ids not in memory.
        TaskInfo taskInfo = taskMap.get(taskId);
        if (taskInfo != null) {
            taskInfo.mimeType = mimeType;
            taskInfo.fileLength = fileLength;
            taskInfo.state = 2;
        }
        TaskInfo newTaskInfo = new TaskInfo();
        newTaskInfo.taskId = taskId;
        newTaskInfo.mimeType = mimeType;
        newTaskInfo.fileLength = fileLength;
        newTaskInfo.state = 2;
        this.database.updateTask(newTaskInfo);
    }

    private void updateDownloadedBytes(String taskId, long downloadedBytes) {
        // Runs for every progress event, so each one writes a database update.
        TaskInfo taskInfo = taskMap.get(taskId);
        if (taskInfo != null) {
            taskInfo.downloadedBytes = downloadedBytes;
        }
        TaskInfo newTaskInfo = new TaskInfo();
        newTaskInfo.taskId = taskId;
        newTaskInfo.downloadedBytes = downloadedBytes;
        this.database.updateTask(newTaskInfo);
    }

    private void updateStatus(String taskId, int state, String finalOutputFilePath) {
        TaskInfo taskInfo = taskMap.get(taskId);
        if (taskInfo != null) {
            taskInfo.state = state;
            // A null path keeps the cached final path and leaves the partial record's path unset.
            if (finalOutputFilePath != null) {
                taskInfo.finalOutputFilePath = finalOutputFilePath;
            }
        }
        TaskInfo newTaskInfo = new TaskInfo();
        newTaskInfo.taskId = taskId;
        newTaskInfo.state = state;
        if (finalOutputFilePath != null) {
            newTaskInfo.finalOutputFilePath = finalOutputFilePath;
        }
        this.database.updateTask(newTaskInfo);
    }
}
