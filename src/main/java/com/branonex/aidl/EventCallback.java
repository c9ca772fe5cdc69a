/*
 * Defines a Binder call interface whose single method delivers an event as three ints, a byte
 * array and a string. On the sending side, `asInterface` hands back the local object when the
 * binder lives in the same process; otherwise it wraps the binder in a proxy that marshals the
 * arguments into a Parcel. On the receiving side, `Stub.onTransact` unpacks transaction code 1 in
 * the same order and calls the implementer's `onEvent`. Both ends must agree on the descriptor
 * string and on the argument order.
 */
package com.branonex.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EventCallback extends IInterface {
    public void onEvent(int eventid, int what, int arg1, byte[] data, String str) throws RemoteException;

    public static abstract class Stub extends Binder implements EventCallback {
        /**
         * Every call writes this token and the receiver enforces it, so the peer must use exactly
         * the same string.
         */
        private static final String DESCRIPTOR = "com.branonex.eventcenter.ICallbackfn";

        public Stub() {
            // Registering this object under the descriptor lets `queryLocalInterface` return it,
            // so in-process callers skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        private static class EventCallbackProxy implements EventCallback {
            private IBinder mRemote;

            EventCallbackProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onEvent(int eventid, int what, int arg1, byte[] data, String str) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(eventid);
                    _data.writeInt(what);
                    _data.writeInt(arg1);
                    _data.writeByteArray(data);
                    _data.writeString(str);
                    // Code 1 is the only custom transaction, and flags 0 makes the call
                    // synchronous, so it blocks until the receiver's `onTransact` returns.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the receiving side wrote into the reply instead of a
                    // normal result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static EventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof EventCallback)) {
                return new EventCallbackProxy(obj);
            }
            return (EventCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // The reads must follow the proxy's write order: three ints, then the byte
                    // array, then the string.
                    onEvent(data.readInt(), data.readInt(), data.readInt(), data.createByteArray(), data.readString());
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query so the remote side can check which
                // interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

}
