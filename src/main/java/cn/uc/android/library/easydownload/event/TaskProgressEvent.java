/*
 * Parcelable progress report for one download task: its id, bytes downloaded so far, total bytes
 * and current speed. The fields are final and cross a Parcel in one fixed order.
 */
package cn.uc.android.library.easydownload.event;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskProgressEvent implements Parcelable {

    public final String taskId;
    public final long downloadedBytes;
    public final long totalBytes;
    public final long speed;

    public TaskProgressEvent(String taskId, long downloadedBytes, long totalBytes, long speed) {
        this.taskId = taskId;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.speed = speed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taskId);
        // Three longs follow the id. A reader that swapped two of them would still run without
        // error but would silently return wrong values, so this order and the constructor's reads
        // must change together.
        dest.writeLong(this.downloadedBytes);
        dest.writeLong(this.totalBytes);
        dest.writeLong(this.speed);
    }

    protected TaskProgressEvent(Parcel in) {
        this.taskId = in.readString();
        this.downloadedBytes = in.readLong();
        this.totalBytes = in.readLong();
        this.speed = in.readLong();
    }

    /**
     * Used by Android to rebuild the event from a Parcel through the protected constructor.
     */
    public static final Creator<TaskProgressEvent> CREATOR = new Creator<TaskProgressEvent>() {
        @Override
        public TaskProgressEvent createFromParcel(Parcel source) {
            return new TaskProgressEvent(source);
        }

        @Override
        public TaskProgressEvent[] newArray(int size) {
            return new TaskProgressEvent[size];
        }
    };
}
