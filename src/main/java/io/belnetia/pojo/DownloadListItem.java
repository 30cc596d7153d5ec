/*
 * Holds one download-list row: the stored task it shows, whether the row is selected, and the
 * progress value and texts drawn for it.
 */
package io.belnetia.pojo;

import cn.uc.android.library.easydownload.storage.TaskInfo;

/**
 * A row of the download list: the task and the texts shown for its progress.
 */
public class DownloadListItem {

  public final TaskInfo info;
  public boolean selected;
  public double progress;
  public String progressText;
  public String sizeText;
  public String speed;
  public String remaining;
  public boolean hasSecondaryProgress;

  public DownloadListItem(TaskInfo info) {
    this.info = info;
  }
}
