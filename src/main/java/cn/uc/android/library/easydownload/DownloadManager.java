package cn.uc.android.library.easydownload;

import java.util.List;

/**
 * Manages download tasks.
 */
public interface DownloadManager extends DownloadListener {

    void startTask(String taskId, int type, boolean hasTmpFile);

    /**
     * taskParams holds either backup urls as List<String> or a Map<String, List<String>>.
     */
    void addTask(String taskId, List<String> urls, String tmpOutputFilePath,
                 String finalOutputFilePath, Object taskParams, int type, boolean hasTmpFile,
                 int priority, String title, String iconUrl, int customFlags, String extendedData);

    void restoreTasks();

    void removeTask(String taskId);

    void removeAll();

}
