/*
 * Stand-in for AMap's AR camera contract type IGDSize (AIDL, shipped with AMap's AR camera service
 * interface; no package registry serves it): the picture size the camera service recommends, passed
 * as a binder (IGDCameraService.getRecommendSize).
 */
package com.autonavi.amapauto.gdarcameraservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder plumbing for a width and height pair. asInterface hands back the in-process object or a
 * Proxy. The Proxy's call sends only the descriptor token and reads back one int after
 * readException. onTransact checks the token and replies with the no-exception marker followed by
 * the value.
 */
public interface IGDSize extends IInterface {
    int getWidth() throws RemoteException;

    int getHeight() throws RemoteException;

    abstract class Stub extends Binder implements IGDSize {
        private static final String DESCRIPTOR = "com.autonavi.amapauto.gdarcameraservice.IGDSize";
        static final int TRANSACTION_getWidth = 1;
        static final int TRANSACTION_getHeight = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGDSize asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGDSize) {
                return (IGDSize) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getWidth:
                    data.enforceInterface(DESCRIPTOR);
                    int width = getWidth();
                    reply.writeNoException();
                    reply.writeInt(width);
                    return true;
                case TRANSACTION_getHeight:
                    data.enforceInterface(DESCRIPTOR);
                    int height = getHeight();
                    reply.writeNoException();
                    reply.writeInt(height);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IGDSize {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public int getWidth() throws RemoteException {
                return call(TRANSACTION_getWidth);
            }

            public int getHeight() throws RemoteException {
                return call(TRANSACTION_getHeight);
            }

            private int call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
