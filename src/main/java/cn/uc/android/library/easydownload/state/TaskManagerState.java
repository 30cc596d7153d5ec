/*
 * Carries a snapshot of the task manager's counters (pending, running, completed and total) across
 * processes as a Parcelable. writeToParcel and the Parcel constructor must handle the four ints in
 * the same order, because the parcel holds them by position only. The platform uses CREATOR to
 * rebuild the object on the receiving side.
 */
package cn.uc.android.library.easydownload.state;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 任务管理器当前状态
 *
 */

public class TaskManagerState implements Parcelable {
    /**
     * 当前等待执行的任务数量
     */
    public final int pendingTaskCount;

    /**
     * 当前正在执行的任务数量
     */
    public final int runningTaskCount;

    /**
     * 当前已执行完毕的任务数量
     */
    public int completedTaskCount;

    /**
     * 任务总数
     */
    public int totalTaskCount;

    public TaskManagerState(int pendingTaskCount, int runningTaskCount, int completedTaskCount, int totalTaskCount) {
        this.pendingTaskCount = pendingTaskCount;
        this.runningTaskCount = runningTaskCount;
        this.completedTaskCount = completedTaskCount;
        this.totalTaskCount = totalTaskCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order pending, running, completed, total must match the reading constructor;
        // swapping two writes would silently swap the two counts on the other side.
        dest.writeInt(this.pendingTaskCount);
        dest.writeInt(this.runningTaskCount);
        dest.writeInt(this.completedTaskCount);
        dest.writeInt(this.totalTaskCount);
    }

    protected TaskManagerState(Parcel in) {
        this.pendingTaskCount = in.readInt();
        this.runningTaskCount = in.readInt();
        this.completedTaskCount = in.readInt();
        this.totalTaskCount = in.readInt();
    }

    public static final Parcelable.Creator<TaskManagerState> CREATOR = new Parcelable.Creator<TaskManagerState>() {
        @Override
        public TaskManagerState createFromParcel(Parcel source) {
            return new TaskManagerState(source);
        }

        @Override
        public TaskManagerState[] newArray(int size) {
            return new TaskManagerState[size];
        }
    };

    @Override
    public String toString() {
        return "DownloadTaskManagerState{" +
                "pendingTaskCount=" + pendingTaskCount +
                ", runningTaskCount=" + runningTaskCount +
                ", completedTaskCount=" + completedTaskCount +
                ", totalTaskCount=" + totalTaskCount +
                '}';
    }
}
