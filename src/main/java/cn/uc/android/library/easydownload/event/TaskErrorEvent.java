/*
 * Parcelable record of a failed download task: its id, an integer error code and a message. The
 * fields are final and cross a Parcel in one fixed order.
 */
package cn.uc.android.library.easydownload.event;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskErrorEvent implements Parcelable {

    public final String taskId;
    public final int errorCode;
    public final String message;

    public TaskErrorEvent(String taskId, int errorCode, String message) {
        this.taskId = taskId;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taskId);
        // errorCode is written as an int between the two strings, so the reader must call readInt
        // at exactly that position.
        dest.writeInt(this.errorCode);
        dest.writeString(this.message);
    }

    protected TaskErrorEvent(Parcel in) {
        this.taskId = in.readString();
        this.errorCode = in.readInt();
        this.message = in.readString();
    }

    /**
     * Used by Android to rebuild the event from a Parcel through the protected constructor.
     */
    public static final Creator<TaskErrorEvent> CREATOR = new Creator<TaskErrorEvent>() {
        @Override
        public TaskErrorEvent createFromParcel(Parcel source) {
            return new TaskErrorEvent(source);
        }

        @Override
        public TaskErrorEvent[] newArray(int size) {
            return new TaskErrorEvent[size];
        }
    };
}
