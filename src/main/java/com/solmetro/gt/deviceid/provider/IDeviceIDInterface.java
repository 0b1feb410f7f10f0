/*
 * Binder plumbing for one call. Stub is the service side and turns an incoming transaction into
 * getDeviceId. Proxy is the caller side and packs the call into a transaction. Both sides must
 * agree on DESCRIPTOR, the transaction code and the reply layout: the exception marker, a presence
 * int, then the object's fields.
 */
package com.solmetro.gt.deviceid.provider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface through which a BBD app gives its device ID to its peers (written by hand
 * in the shape aidl generates).
 */
public interface IDeviceIDInterface extends IInterface {

    BBDDeviceIDObject getDeviceId() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIDInterface {
        private static final String DESCRIPTOR = "com.solmetro.gt.deviceid.provider.IDeviceIDInterface";
        static final int TRANSACTION_getDeviceId = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Lets queryLocalInterface find this object when caller and service run in one
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceIDInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the object is returned as it is and called directly, with no
            // parceling; otherwise calls go through Proxy.
            return local instanceof IDeviceIDInterface ? (IDeviceIDInterface) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unknown codes go to Binder's own handling, which also answers interface-descriptor
            // queries.
            if (code != TRANSACTION_getDeviceId) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a call whose token, written by Proxy with writeInterfaceToken, names another
            // interface.
            data.enforceInterface(DESCRIPTOR);
            BBDDeviceIDObject result = getDeviceId();
            reply.writeNoException();
            // The object is always marked present, so getDeviceId must return a non-null object
            // here.
            reply.writeInt(1);
            result.writeToParcel(reply, 0);
            return true;
        }

        private static class Proxy implements IDeviceIDInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public BBDDeviceIDObject getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so the caller waits for the reply.
                    remote.transact(TRANSACTION_getDeviceId, data, reply, 0);
                    // Rethrows on this side an exception that the service side wrote in place of a
                    // result.
                    reply.readException();
                    // A 0 here would mean no object; this Stub always writes 1.
                    return reply.readInt() != 0 ? BBDDeviceIDObject.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels go back to the pool whether the call returns or throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
