/*
 * Binder interface through which the service process pushes IPCArgs messages back to a client. The
 * client subclasses Stub and hands it to the service, and the service wraps the received binder
 * with Stub.asInterface. asInterface returns the local object in the same process and a Proxy
 * otherwise. Proxy.onMessage and Stub.onTransact must agree on the descriptor token, the
 * transaction code and the layout: a presence int of 1 or 0, followed by the IPCArgs fields when
 * it is 1.
 */
package cn.uc.android.library.easyipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPCMessageCallback extends IInterface {

    void onMessage(IPCArgs args) throws RemoteException;

    abstract class Stub extends Binder implements IPCMessageCallback {
        private static final String DESCRIPTOR = "cn.uc.android.library.easyipc.IIPCMessageCallback";
        private static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface find this object, so callers in
            // the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPCMessageCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPCMessageCallback))) {
                return ((IPCMessageCallback) iin);
            }
            return new IPCMessageCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the platform's interface query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    IPCArgs args;
                    // A 0 flag means the sender passed null, so onMessage receives null.
                    if ((0 != data.readInt())) {
                        args = IPCArgs.CREATOR.createFromParcel(data);
                    } else {
                        args = null;
                    }
                    this.onMessage(args);
                    // Written after onMessage returns; the Proxy reads it first with readException
                    // before the call counts as finished.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPCMessageCallback {
            private IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onMessage(IPCArgs args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((args != null)) {
                        _data.writeInt(1);
                        args.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make this a blocking two-way call: the sender waits until the
                    // client's onMessage has returned.
                    remote.transact(Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
