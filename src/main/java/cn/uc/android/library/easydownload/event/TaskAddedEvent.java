/*
 * Parcelable event carrying only a task id, broadcast when a download enters the queue.
 * writeToParcel and the Parcel constructor must handle the field in the same order. CREATOR is
 * what Android uses to rebuild the event on the receiving side.
 */
package cn.uc.android.library.easydownload.event;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskAddedEvent implements Parcelable {

    public final String taskId;

    public TaskAddedEvent(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taskId);
    }

    protected TaskAddedEvent(Parcel in) {
        // Reads back the single string that writeToParcel wrote; a null id comes back as null.
        this.taskId = in.readString();
    }

    public static final Creator<TaskAddedEvent> CREATOR = new Creator<TaskAddedEvent>() {
        @Override
        public TaskAddedEvent createFromParcel(Parcel source) {
            return new TaskAddedEvent(source);
        }

        @Override
        public TaskAddedEvent[] newArray(int size) {
            return new TaskAddedEvent[size];
        }
    };

    @Override
    public String toString() {
        return "DownloadEventAddedToWaitingQueue{" +
                "id='" + taskId + '\'' +
                '}';
    }
}
