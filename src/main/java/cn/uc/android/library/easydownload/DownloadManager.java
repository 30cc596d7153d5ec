package cn.uc.android.library.easydownload;

import java.util.List;

/**
 * Manages download tasks.
 */
public interface DownloadManager extends DownloadListener {

    void startTask(String taskId, int maxThreadCount, boolean overwrite);

    /**
     * taskParams holds the request headers, either as name/value pairs in a List<String> or per
     * url in a Map<String, List<String>>.
     */
    void addTask(String taskId, List<String> urls, String tmpOutputFilePath,
                 String finalOutputFilePath, Object taskParams, int maxThreadCount, boolean overwrite,
                 int priority, String title, String iconUrl, int customFlags, String extendedData);

    void restoreTasks();

    void removeTask(String taskId);

    void removeAll();

}
