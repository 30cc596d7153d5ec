/*
 * Holds a string key and a list of values, the payload passed between RemoteConnector and
 * RemoteService. It carries call results, which have a null key, and pushed messages, which
 * subscribers filter by key.
 */
package cn.uc.android.library.easyipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用于远程调用的参数或返回值
 *
 */

public class IPCArgs implements Parcelable {
    private String key;
    private final List<Object> args;

    public IPCArgs(String key, Object... args) {
        this.key = key;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // getArgs fails for objects built here; a null array becomes an empty modifiable list.
        this.args = args != null ? Arrays.asList(args) : new ArrayList<Object>();
    }

    public IPCArgs() {
        this.args = new ArrayList<>();
    }

    public String getKey() {
        return key;
    }

    public List<Object> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return "IPCArgs{" +
                "mKey='" + key + '\'' +
                ", mArgs=" + args +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeList(this.args);
    }

    protected IPCArgs(Parcel in) {
        this.key = in.readString();
        this.args = new ArrayList<>();
        // Elements are rebuilt with this class's loader, so any Parcelable values in the list must
        // be loadable by it.
        in.readList(this.args, IPCArgs.class.getClassLoader());
    }

    public static final Parcelable.Creator<IPCArgs> CREATOR = new Parcelable.Creator<IPCArgs>() {
        @Override
        public IPCArgs createFromParcel(Parcel source) {
            return new IPCArgs(source);
        }

        @Override
        public IPCArgs[] newArray(int size) {
            return new IPCArgs[size];
        }
    };
}
