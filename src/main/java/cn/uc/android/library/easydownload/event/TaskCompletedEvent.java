/*
 * Parcelable record of a finished download: its task id, its byte counts and the path of its final
 * output file. All fields are final, so an event never changes after it is built. The fields go
 * into and come out of a Parcel in one fixed order.
 */
package cn.uc.android.library.easydownload.event;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskCompletedEvent implements Parcelable {

    public final String taskId;
    public final long downloadedBytes;
    public final long totalBytes;
    public final String finalOutputFilePath;

    public TaskCompletedEvent(String taskId, long downloadedBytes, long totalBytes, String finalOutputFilePath) {
        this.taskId = taskId;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.finalOutputFilePath = finalOutputFilePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order taskId, downloadedBytes, totalBytes,
        // finalOutputFilePath. The Parcel constructor reads them back in exactly this order,
        // because a Parcel holds no field names. Changing the order on one side would misread
        // every later field.
        dest.writeString(this.taskId);
        dest.writeLong(this.downloadedBytes);
        dest.writeLong(this.totalBytes);
        dest.writeString(this.finalOutputFilePath);
    }

    protected TaskCompletedEvent(Parcel in) {
        this.taskId = in.readString();
        this.downloadedBytes = in.readLong();
        this.totalBytes = in.readLong();
        this.finalOutputFilePath = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild an event from a Parcel and to make
     * typed arrays of it.
     */
    public static final Creator<TaskCompletedEvent> CREATOR = new Creator<TaskCompletedEvent>() {
        @Override
        public TaskCompletedEvent createFromParcel(Parcel source) {
            return new TaskCompletedEvent(source);
        }

        @Override
        public TaskCompletedEvent[] newArray(int size) {
            return new TaskCompletedEvent[size];
        }
    };
}
