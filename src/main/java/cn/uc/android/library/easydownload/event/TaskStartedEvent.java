/*
 * Parcelable notice that a download task has started: its id, the MIME type and the file length.
 * The fields are final and cross a Parcel in one fixed order.
 */
package cn.uc.android.library.easydownload.event;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskStartedEvent implements Parcelable {

    public final String taskId;
    public final String mimeType;
    public final long fileLength;

    public TaskStartedEvent(String taskId, String mimeType, long fileLength) {
        this.taskId = taskId;
        this.mimeType = mimeType;
        this.fileLength = fileLength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // taskId and mimeType are both strings, so swapping their order on only one side would
        // pass silently and exchange their values.
        dest.writeString(this.taskId);
        dest.writeString(this.mimeType);
        dest.writeLong(this.fileLength);
    }

    protected TaskStartedEvent(Parcel in) {
        this.taskId = in.readString();
        this.mimeType = in.readString();
        this.fileLength = in.readLong();
    }

    /**
     * Used by Android to rebuild the event from a Parcel through the protected constructor.
     */
    public static final Creator<TaskStartedEvent> CREATOR = new Creator<TaskStartedEvent>() {
        @Override
        public TaskStartedEvent createFromParcel(Parcel source) {
            return new TaskStartedEvent(source);
        }

        @Override
        public TaskStartedEvent[] newArray(int size) {
            return new TaskStartedEvent[size];
        }
    };
}
