/*
 * Carries one call across processes as an interface name, a method name and an argument list,
 * packed into and rebuilt from a Parcel. writeToParcel writes the two strings and then the list,
 * and the Parcel constructor reads them back in that same order, so the two must change together.
 * The Parcel and no-argument constructors give a growable ArrayList, while the varargs constructor
 * wraps the caller's array with Arrays.asList, so that list keeps the array's fixed size.
 */
package cn.uc.android.library.easyipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpcMethod implements Parcelable {
    private String mInterfaceName;
    private String mMethodName;
    private final List<Object> mArgs;

    IpcMethod(String interfaceName, String methodName, Object... args) {
        mInterfaceName = interfaceName;
        mMethodName = methodName;
        // A null varargs array, as from passing (Object[]) null, gives an empty list instead of a
        // null field.
        mArgs = args != null ? Arrays.asList(args) : new ArrayList<>();
    }

    public IpcMethod() {
        this.mArgs = new ArrayList<>();
    }

    public String getInterfaceName() {
        return mInterfaceName;
    }

    public String getMethodName() {
        return mMethodName;
    }

    public List<Object> getArgs() {
        return mArgs;
    }

    @Override
    public String toString() {
        return "IPCMethod {" +
                "mInterfaceName='" + mInterfaceName + '\'' +
                ", mMethodName='" + mMethodName + '\'' +
                ", mArgs=" + mArgs +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mInterfaceName);
        dest.writeString(this.mMethodName);
        // writeList packs only element types Parcel supports, such as strings, boxed primitives,
        // Parcelables, Serializables and nested lists or maps, and fails here on any other.
        dest.writeList(this.mArgs);
    }

    protected IpcMethod(Parcel in) {
        this.mInterfaceName = in.readString();
        this.mMethodName = in.readString();
        this.mArgs = new ArrayList<Object>();
        // Parcelable elements inside the list are rebuilt with this class's loader.
        in.readList(this.mArgs, IpcMethod.class.getClassLoader());
    }

    public static final Parcelable.Creator<IpcMethod> CREATOR = new Parcelable.Creator<IpcMethod>() {
        @Override
        public IpcMethod createFromParcel(Parcel source) {
            return new IpcMethod(source);
        }

        @Override
        public IpcMethod[] newArray(int size) {
            return new IpcMethod[size];
        }
    };
}
