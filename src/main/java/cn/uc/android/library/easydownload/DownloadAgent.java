/*
 * Adds nothing to DownloadListener; it names the agent side of the same operations.
 */
package cn.uc.android.library.easydownload;

public interface DownloadAgent extends DownloadListener {

}
