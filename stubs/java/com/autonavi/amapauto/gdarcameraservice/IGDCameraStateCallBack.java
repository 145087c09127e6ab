/*
 * Stand-in for AMap's AR camera contract type IGDCameraStateCallBack (AIDL, shipped with AMap's AR
 * camera service interface; no package registry serves it): AMap's callback that the camera service
 * tells when the camera connects or disconnects and when the shared memory with the frames is open.
 */
package com.autonavi.amapauto.gdarcameraservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.autonavi.amapauto.gdarcameraservice.model.ArCameraOpenResultParam;

/**
 * Binder plumbing for the callback. Stub.asInterface returns the in-process object when the binder
 * has one under the descriptor, and otherwise wraps the binder in a Proxy. Proxy.call writes the
 * descriptor token and the arguments, transacts with flags 0 so the caller waits for the reply,
 * and rethrows a remote failure through readException. onTransact checks the token and reads
 * onOpened's arguments in the order they were written: a presence flag and then the object for
 * pfd, the same for param, then memName.
 */
public interface IGDCameraStateCallBack extends IInterface {
    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    /** The shared memory (pfd, named memName) now holds the frames param describes. */
    void onOpened(ParcelFileDescriptor pfd, ArCameraOpenResultParam param, String memName) throws RemoteException;

    abstract class Stub extends Binder implements IGDCameraStateCallBack {
        private static final String DESCRIPTOR = "com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack";
        static final int TRANSACTION_onConnected = 1;
        static final int TRANSACTION_onDisconnected = 2;
        static final int TRANSACTION_onOpened = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGDCameraStateCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGDCameraStateCallBack) {
                return (IGDCameraStateCallBack) iin;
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
                case TRANSACTION_onConnected:
                    data.enforceInterface(DESCRIPTOR);
                    onConnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisconnected:
                    data.enforceInterface(DESCRIPTOR);
                    onDisconnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOpened:
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor pfd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    ArCameraOpenResultParam param = data.readInt() != 0 ? ArCameraOpenResultParam.CREATOR.createFromParcel(data) : null;
                    onOpened(pfd, param, data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IGDCameraStateCallBack {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onConnected() throws RemoteException {
                call(TRANSACTION_onConnected, null, null, null);
            }

            public void onDisconnected() throws RemoteException {
                call(TRANSACTION_onDisconnected, null, null, null);
            }

            public void onOpened(ParcelFileDescriptor pfd, ArCameraOpenResultParam param, String memName) throws RemoteException {
                call(TRANSACTION_onOpened, pfd, param, memName);
            }

            /** onOpened writes its three arguments (each object behind a 1/0 presence flag); the others none. */
            private void call(int code, ParcelFileDescriptor pfd, ArCameraOpenResultParam param, String memName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_onOpened) {
                        data.writeInt(pfd != null ? 1 : 0);
                        if (pfd != null) {
                            pfd.writeToParcel(data, 0);
                        }
                        data.writeInt(param != null ? 1 : 0);
                        if (param != null) {
                            param.writeToParcel(data, 0);
                        }
                        data.writeString(memName);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
