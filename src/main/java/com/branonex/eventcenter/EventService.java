/*
 * Carries the event center's three calls across a binder. On the calling side, Proxy packs each
 * call into a Parcel under a numeric code. On the serving side, Stub.onTransact turns the same
 * code back into applyBytes, writeBytes or detachCallback on the concrete subclass. The codes 1, 2
 * and 3 and the order of the writes must match on both sides. asInterface decides for each binder
 * whether calls go straight to a local Stub or through a Proxy.
 */
package com.branonex.eventcenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.branonex.aidl.EventCallback;

/**
 * Client side of the event center's binder interface: MCU commands go out through applyBytes and
 * writeBytes, and detachCallback hands the service the one callback it pushes events to (null
 * drops it).
 */
public interface EventService extends IInterface {
    public void applyBytes(byte[] data) throws RemoteException;

    public void writeBytes(byte[] data) throws RemoteException;

    public void detachCallback(EventCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements EventService {
        /**
         * Every Proxy call writes this first, and enforceInterface checks it before any argument
         * is read, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.branonex.eventcenter.EventService";

        public Stub() {
            // Registering this object under the descriptor is what lets asInterface hand back the
            // Stub itself when it lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        private static class Proxy implements EventService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public void applyBytes(byte[] data) throws RemoteException {
                // Code 1 is dispatched to applyBytes in onTransact, and code 2 below to
                // writeBytes.
                transact(1, data, null);
            }

            public void writeBytes(byte[] data) throws RemoteException {
                transact(2, data, null);
            }

            public void detachCallback(EventCallback callback) throws RemoteException {
                // Only the binder travels. A null callback is written as a null binder, and the
                // serving side receives it as null.
                transact(3, null, callback != null ? callback.asBinder() : null);
            }

            private void transact(int code, byte[] bytes, IBinder binder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 3 carries a binder and the other codes carry a byte array. onTransact
                    // reads the same type for each code, so adding a code means changing both
                    // branches.
                    if (code == 3) {
                        _data.writeStrongBinder(binder);
                    } else {
                        _data.writeByteArray(bytes);
                    }
                    // Flags 0 make the call wait for the reply. readException then rethrows any
                    // exception the stub wrote in place of writeNoException.
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static EventService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object that is not an EventService is still wrapped in a Proxy, so the cast
            // below never fails.
            if (iin == null || !(iin instanceof EventService)) {
                return new Proxy(obj);
            }
            return (EventService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                case 2:
                case 3:
                    // The token is checked once for all three codes, before either a byte array or
                    // a binder is read.
                    data.enforceInterface(DESCRIPTOR);
                    if (code == 1) {
                        applyBytes(data.createByteArray());
                    } else if (code == 2) {
                        writeBytes(data.createByteArray());
                    } else {
                        detachCallback(EventCallback.Stub.asInterface(data.readStrongBinder()));
                    }
                    // Every handled call answers with an empty no-exception reply, which is what
                    // readException in Proxy.transact expects.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
