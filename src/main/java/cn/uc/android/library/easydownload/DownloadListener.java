/*
 * Package-private, so only this package can name it; it carries stopping a task, reading aggregate
 * state and the reporting switches.
 */
package cn.uc.android.library.easydownload;

import cn.uc.android.library.easydownload.state.TaskManagerState;

/**
 * Operations shared by {@link DownloadManager} and {@link DownloadAgent}.
 */
interface DownloadListener {

    void stopTask(String pTaskId);

    TaskManagerState getStats();

    void setProfileWriteSpeed(boolean pEnabled);

    void setProgressInterval(int pIntervalMillis);

    void setStatusReporting(boolean reporting);

}
