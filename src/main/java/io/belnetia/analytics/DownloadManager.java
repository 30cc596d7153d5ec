/*
 * Singleton that starts downloads of found streams through io.belnetia.download.DownloadManager's
 * downloader and tracks each task's state in memory. The constructor subscribes to the download
 * library's events, so completions, cancellations, errors and deletions update the states map.
 * start adds a task and marks it active, and isDownloaded and isDownloading read the map. A task's
 * id is derived from its stream's first URL, so the same stream always maps to the same entry.
 */
package io.belnetia.analytics;

import android.content.Context;

import cn.uc.android.library.easydownload.event.TaskCancelEvent;
import cn.uc.android.library.easydownload.event.TaskCompletedEvent;
import cn.uc.android.library.easydownload.event.TaskErrorEvent;

import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;
import com.google.gson.Gson;

import io.belnetia.common.util.StorageDir;
import io.belnetia.common.util.TextFormat;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download queue: turns a stream of a found video into a task of the download service, and knows which
 * streams are downloading or done.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /** task id -> 1 queued or downloading, 3 done, 0 stopped or failed (the download library's values) */
    private final Map<String, Integer> states = new ConcurrentHashMap<>();

    private DownloadManager() {
        // the download library sends a finished task (and its start, progress and counts) under the key ""
        io.belnetia.download.DownloadManager.subscribe("", event -> {
            // The "" channel carries several event types, and only TaskCompletedEvent changes
            // state here.
            if (event instanceof TaskCompletedEvent) {
                states.put(((TaskCompletedEvent) event).taskId, 3);
            }
        });
        io.belnetia.download.DownloadManager.subscribe("d_cancel", (TaskCancelEvent event) -> states.put(event.taskId, 0));
        io.belnetia.download.DownloadManager.subscribe("d_err", (TaskErrorEvent event) -> states.put(event.taskId, 0));
        io.belnetia.download.DownloadManager.subscribe("d_t_del", (String taskId) -> states.remove(taskId));
        io.belnetia.download.DownloadManager.subscribe("d_all_del", nothing -> states.clear());
    }

    /** Needs the download client ({@link io.belnetia.download.DownloadManager#init}) set up first. */
    public static void init(Context context) {
        // Each call builds a new instance, whose constructor subscribes again. getInstance returns
        // null until the first call.
        instance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public void start(InterceptedResponse response, int index, RequestOptions options) {
        StreamInfo stream = response.streams.get(index);
        String taskId = taskIdOf(response, index);
        // Without a title, the task id is used as the name. For example, title "Clip", quality
        // "720p" and container "mp4" give "Clip_720p.mp4", which is downloaded to
        // "Clip_720p.mp4.tmp" first.
        String name = response.title == null ? taskId : TextFormat.stripIllegalChars(response.title);
        if (stream.getQuality() != null) {
            name += "_" + stream.getQuality();
        }
        if (stream.getContainer() != null) {
            name += "." + stream.getContainer();
        }
        String path = new File(StorageDir.getStorageDir(), name).getPath();
        // The task is marked active before addTask, so isDownloading is already true when start
        // returns.
        states.put(taskId, 1);
        // The whole options object also travels with the task as a Gson JSON string.
        io.belnetia.download.DownloadManager.getDownloader().addTask(taskId, Arrays.asList(stream.getUrls()),
                path + ".tmp", path, stream.getHeaders(), options.fastDownload ? 6 : 3, false, 0,
                response.title, response.image, 0, new Gson().toJson(options));
    }

    public boolean isDownloaded(InterceptedResponse response, int index) {
        // Integer.valueOf(3).equals handles a missing key: null is not equal, so a stream that was
        // never started reads as not downloaded.
        return Integer.valueOf(3).equals(states.get(taskIdOf(response, index)));
    }

    public boolean isDownloading(String taskId) {
        return Integer.valueOf(1).equals(states.get(taskId));
    }

    private static String taskIdOf(InterceptedResponse response, int index) {
        // nameUUIDFromBytes is deterministic, so the same stream URL gives the same id, and
        // starting it again reuses its state entry. getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(response.streams.get(index).getUrls()[0].getBytes()).toString();
    }
}
