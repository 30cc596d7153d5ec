/*
 * Binder interface between RemoteConnector and RemoteService, in the shape of generated AIDL code.
 * call sends an IpcMethod and blocks for an IPCArgs result, dispatch sends one without waiting,
 * and registerCallback hands the service an IPCMessageCallback for pushed messages. Stub receives
 * transactions in the service, Proxy marshals them in the client, and asInterface chooses between
 * the local object and a Proxy. Both sides must agree on the descriptor, the transaction codes and
 * the parcel layout, where each IpcMethod or IPCArgs follows a 1 or 0 presence flag.
 */
package cn.uc.android.library.easyipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPCRemoteCall extends IInterface {

    IPCArgs call(IpcMethod ipc) throws RemoteException;

    void registerCallback(IPCMessageCallback callback) throws RemoteException;

    void dispatch(IpcMethod ipc) throws RemoteException;

    abstract class Stub extends Binder implements IPCRemoteCall {
        private static final String DESCRIPTOR = "cn.uc.android.library.easyipc.IIPCRemoteCall";
        private static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes must match between Stub and Proxy: call uses the first code, dispatch the next and
         * registerCallback the one after, regardless of the order of declaration.
         */
        private static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_dispatch = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPCRemoteCall asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself is returned, so calls run directly without
            // parceling.
            if (((iin != null) && (iin instanceof IPCRemoteCall))) {
                return ((IPCRemoteCall) iin);
            }
            return new IPCRemoteCall.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_call: {
                    // Rejects a parcel whose interface token differs, so a binder of another
                    // interface cannot be driven with this code.
                    data.enforceInterface(DESCRIPTOR);
                    IpcMethod ipc;
                    if ((0 != data.readInt())) {
                        ipc = IpcMethod.CREATOR.createFromParcel(data);
                    } else {
                        ipc = null;
                    }
                    IPCArgs _result = this.call(ipc);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // The return-value flag tells the Parcelable it is being written as a
                        // result; the 1 before it tells the Proxy that a result follows.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IPCMessageCallback callback;
                    // A null binder gives a null callback; otherwise the service gets the callback
                    // object itself or a Proxy that transacts back to the client.
                    callback = IPCMessageCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    // No reply is written because the Proxy sends this one-way without a reply
                    // parcel.
                    return true;
                }
                case TRANSACTION_dispatch: {
                    data.enforceInterface(DESCRIPTOR);
                    IpcMethod ipc;
                    if ((0 != data.readInt())) {
                        ipc = IpcMethod.CREATOR.createFromParcel(data);
                    } else {
                        ipc = null;
                    }
                    this.dispatch(ipc);
                    // Also one-way, so the sender has already moved on and nothing is written
                    // back.
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPCRemoteCall {
            private IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IPCArgs call(IpcMethod ipc) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IPCArgs _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((ipc != null)) {
                        _data.writeInt(1);
                        ipc.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_call, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the presence flag the Stub writes: 0 becomes a null result.
                    if ((0 != _reply.readInt())) {
                        _result = IPCArgs.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Both parcels are recycled in finally so they go back to the pool even when
                    // transact or readException throws; the result has already been read out.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void dispatch(IpcMethod ipc) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((ipc != null)) {
                        _data.writeInt(1);
                        ipc.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns once the transaction is queued, so the caller never
                    // learns whether the service found or ran the method, and no reply parcel is
                    // needed.
                    remote.transact(Stub.TRANSACTION_dispatch, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IPCMessageCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder crosses processes; the service builds an
                    // interface around it again.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(Stub.TRANSACTION_registerCallback, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
