/*
 * Parcelable event broadcast when a download is cancelled, carrying the task id and the absolute
 * path of the file the queue reported for it. Both fields are written and read as strings in a
 * fixed order, so any new field must be added to writeToParcel and the Parcel constructor
 * together.
 */
package cn.uc.android.library.easydownload.event;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskCancelEvent implements Parcelable {

    public final String taskId;
    public final String outputFilePath;

    public TaskCancelEvent(String taskId, String outputFilePath) {
        this.taskId = taskId;
        this.outputFilePath = outputFilePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taskId);
        dest.writeString(this.outputFilePath);
    }

    /**
     * Must mirror the order in writeToParcel, id then path. Swapping the two reads would silently
     * exchange the values.
     */
    protected TaskCancelEvent(Parcel in) {
        this.taskId = in.readString();
        this.outputFilePath = in.readString();
    }

    public static final Creator<TaskCancelEvent> CREATOR = new Creator<TaskCancelEvent>() {
        @Override
        public TaskCancelEvent createFromParcel(Parcel source) {
            return new TaskCancelEvent(source);
        }

        @Override
        public TaskCancelEvent[] newArray(int size) {
            return new TaskCancelEvent[size];
        }
    };

    @Override
    public String toString() {
        return "DownloadEventCancel{" +
                "id='" + taskId + '\'' +
                ", outputFilePath='" + outputFilePath + '\'' +
                '}';
    }
}
