/*
 * Defines the Binder contract for a remote AR camera service: state callback registration,
 * capability and size queries, and an init, open, close and uninit lifecycle for a camera bound to
 * a Surface. Stub turns incoming transactions into calls on a local implementation, and Proxy
 * turns calls on a remote IBinder into transactions. Both sides write and read each call's
 * arguments in the same order under the same code. asInterface chooses between them, returning the
 * local object inside the same process and a Proxy otherwise. A process-wide fallback set through
 * setDefaultImpl answers a Proxy call when its transaction goes unhandled, and Default answers
 * false or null to everything.
 */
package com.autonavi.amapauto.gdarcameraservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import com.autonavi.amapauto.gdarcameraservice.model.GDArCameraParam;

/**
 * Binder interface for the AR camera service. Every method takes the caller's package name first,
 * and the Stub and the Proxy pass it through unchanged.
 */
public interface IGDCameraService extends IInterface {

    /**
     * The callback travels as a strong binder, and the service side rebuilds it through
     * IGDCameraStateCallBack.Stub.asInterface instead of receiving the caller's object.
     */
    boolean registerCameraStateCallback(String packageName, IGDCameraStateCallBack iGDCameraStateCallBack) throws RemoteException;

    boolean unregisterCameraStateCallback(String packageName, IGDCameraStateCallBack iGDCameraStateCallBack) throws RemoteException;

    boolean isSupportArNavi(String packageName) throws RemoteException;

    IGDSize getRecommendSize(String packageName) throws RemoteException;

    boolean isCameraConnected(String packageName) throws RemoteException;

    boolean isCameraOpened(String packageName) throws RemoteException;

    /**
     * Either arCameraParam or surface may be null; each one is sent behind its own presence flag,
     * and an absent one arrives as null on the service side.
     */
    boolean initCamera(String packageName, GDArCameraParam arCameraParam, Surface surface) throws RemoteException;

    boolean openCamera(String packageName) throws RemoteException;

    boolean closeCamera(String packageName) throws RemoteException;

    boolean unInitCamera(String packageName) throws RemoteException;

    /**
     * Base class for the service side: a subclass implements the interface methods and is handed
     * to clients as the IBinder, and the static helpers here let clients obtain an
     * IGDCameraService.
     */
    public static abstract class Stub extends Binder implements IGDCameraService {
        /**
         * Every Proxy call writes this as the interface token, every Stub branch checks it with
         * enforceInterface, and INTERFACE_TRANSACTION returns it, so both ends must use the
         * identical string or calls fail the check.
         */
        private static final String DESCRIPTOR = "com.autonavi.amapauto.gdarcameraservice.IGDCameraService";
        /**
         * The codes are the wire contract with AMap: onTransact and the Proxy use the same ones, and
         * renumbering sends calls to the wrong method.
         */
        static final int TRANSACTION_closeCamera = 9;
        static final int TRANSACTION_getRecommendSize = 4;
        static final int TRANSACTION_initCamera = 7;
        static final int TRANSACTION_isCameraConnected = 5;
        static final int TRANSACTION_isCameraOpened = 6;
        static final int TRANSACTION_isSupportArNavi = 3;
        static final int TRANSACTION_openCamera = 8;
        static final int TRANSACTION_registerCameraStateCallback = 1;
        static final int TRANSACTION_unInitCamera = 10;
        static final int TRANSACTION_unregisterCameraStateCallback = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it and return it directly when client and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. When the binder's local interface is an IGDCameraService,
         * that object is returned as is and calls stay in-process with no Parcel. Any other
         * binder, including one from another process, is wrapped in a new Proxy on each call.
         */
        public static IGDCameraService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IGDCameraService)) {
                return new Proxy(iBinder);
            }
            return (IGDCameraService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call. Each branch checks the token, reads the arguments in the
         * exact order Proxy wrote them, calls the subclass's method, and then writes an empty
         * exception header followed by the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_registerCameraStateCallback:
                        data.enforceInterface(DESCRIPTOR);
                        boolean registerCameraStateCallback = registerCameraStateCallback(data.readString(), IGDCameraStateCallBack.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        // Booleans travel as an int, 1 for true and 0 for false, and the Proxy
                        // reads any non-zero value as true.
                        reply.writeInt(registerCameraStateCallback ? 1 : 0);
                        return true;
                    case TRANSACTION_unregisterCameraStateCallback:
                        data.enforceInterface(DESCRIPTOR);
                        boolean unregisterCameraStateCallback = unregisterCameraStateCallback(data.readString(), IGDCameraStateCallBack.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(unregisterCameraStateCallback ? 1 : 0);
                        return true;
                    case TRANSACTION_isSupportArNavi:
                        data.enforceInterface(DESCRIPTOR);
                        boolean isSupportArNavi = isSupportArNavi(data.readString());
                        reply.writeNoException();
                        reply.writeInt(isSupportArNavi ? 1 : 0);
                        return true;
                    case TRANSACTION_getRecommendSize:
                        data.enforceInterface(DESCRIPTOR);
                        IGDSize recommendSize = getRecommendSize(data.readString());
                        reply.writeNoException();
                        // A null result is written as a null binder; otherwise the IGDSize goes
                        // out as its binder, so the client gets an interface to the service's
                        // object rather than its fields.
                        reply.writeStrongBinder(recommendSize != null ? recommendSize.asBinder() : null);
                        return true;
                    case TRANSACTION_isCameraConnected:
                        data.enforceInterface(DESCRIPTOR);
                        boolean isCameraConnected = isCameraConnected(data.readString());
                        reply.writeNoException();
                        reply.writeInt(isCameraConnected ? 1 : 0);
                        return true;
                    case TRANSACTION_isCameraOpened:
                        data.enforceInterface(DESCRIPTOR);
                        boolean isCameraOpened = isCameraOpened(data.readString());
                        reply.writeNoException();
                        reply.writeInt(isCameraOpened ? 1 : 0);
                        return true;
                    case TRANSACTION_initCamera:
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so this reads the package name,
                        // then the param flag and param, then the surface flag and surface. That
                        // is the order Proxy.initCamera writes them, and a 0 flag yields null
                        // without reading an object.
                        boolean initCamera = initCamera(data.readString(), data.readInt() != 0 ? GDArCameraParam.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        reply.writeInt(initCamera ? 1 : 0);
                        return true;
                    case TRANSACTION_openCamera:
                        data.enforceInterface(DESCRIPTOR);
                        boolean openCamera = openCamera(data.readString());
                        reply.writeNoException();
                        reply.writeInt(openCamera ? 1 : 0);
                        return true;
                    case TRANSACTION_closeCamera:
                        data.enforceInterface(DESCRIPTOR);
                        boolean closeCamera = closeCamera(data.readString());
                        reply.writeNoException();
                        reply.writeInt(closeCamera ? 1 : 0);
                        return true;
                    case TRANSACTION_unInitCamera:
                        data.enforceInterface(DESCRIPTOR);
                        boolean unInitCamera = unInitCamera(data.readString());
                        reply.writeNoException();
                        reply.writeInt(unInitCamera ? 1 : 0);
                        return true;
                    default:
                        // Unknown codes go to Binder.onTransact, which handles the framework's own
                        // codes and returns false for anything else.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // INTERFACE_TRANSACTION asks which interface this binder implements, and it is
                // answered with DESCRIPTOR alone, with no token check and no exception header.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements IGDCameraService {
            private IBinder mRemote;

            /**
             * Fallback shared by every Proxy in the process; it is consulted only when transact
             * returns false, and it is set through Stub.setDefaultImpl.
             */
            public static IGDCameraService sDefaultImpl;

            Proxy(IBinder iBinder) {
                // mRemote is the only per-instance state of a Proxy, and asBinder hands it back so
                // the Proxy can be passed on as the original remote binder.
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean registerCameraStateCallback(String packageName, IGDCameraStateCallBack iGDCameraStateCallBack) throws RemoteException {
                // Both Parcels come from the framework's pool and go back through recycle in the
                // finally block, whether the call reads a reply, returns from the fallback or
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first and then the arguments, in the order the matching
                    // onTransact branch reads them; enforceInterface on the service side consumes
                    // this token before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(iGDCameraStateCallBack != null ? iGDCameraStateCallBack.asBinder() : null);
                    // A false return from transact means the call was not handled, and only then,
                    // and only if a default implementation is set, is the same call answered
                    // locally. With no default set, the code goes on to read the reply.
                    if (!this.mRemote.transact(TRANSACTION_registerCameraStateCallback, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerCameraStateCallback(packageName, iGDCameraStateCallBack);
                    }
                    // Rethrows an exception the service reported in the reply header; on success
                    // it consumes the empty header written by writeNoException, so the result int
                    // comes next.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unregisterCameraStateCallback(String packageName, IGDCameraStateCallBack iGDCameraStateCallBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(iGDCameraStateCallBack != null ? iGDCameraStateCallBack.asBinder() : null);
                    if (!this.mRemote.transact(TRANSACTION_unregisterCameraStateCallback, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().unregisterCameraStateCallback(packageName, iGDCameraStateCallBack);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSupportArNavi(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!this.mRemote.transact(TRANSACTION_isSupportArNavi, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isSupportArNavi(packageName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IGDSize getRecommendSize(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!this.mRemote.transact(TRANSACTION_getRecommendSize, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getRecommendSize(packageName);
                    }
                    reply.readException();
                    // The reply carries a binder, not a value, so the size comes back as an
                    // interface built by IGDSize.Stub.asInterface over that binder.
                    return IGDSize.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isCameraConnected(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!this.mRemote.transact(TRANSACTION_isCameraConnected, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isCameraConnected(packageName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isCameraOpened(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!this.mRemote.transact(TRANSACTION_isCameraOpened, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isCameraOpened(packageName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean initCamera(String packageName, GDArCameraParam arCameraParam, Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // Writes either 1 followed by the object or a lone 0. This is the flag that
                    // onTransact reads for initCamera before deciding whether to build the object.
                    if (arCameraParam != null) {
                        data.writeInt(1);
                        arCameraParam.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same fallback rule as the other calls, passing the caller's original param
                    // and surface objects rather than what was written into the Parcel.
                    if (!this.mRemote.transact(TRANSACTION_initCamera, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().initCamera(packageName, arCameraParam, surface);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean openCamera(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!this.mRemote.transact(TRANSACTION_openCamera, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().openCamera(packageName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean closeCamera(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!this.mRemote.transact(TRANSACTION_closeCamera, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().closeCamera(packageName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unInitCamera(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (!this.mRemote.transact(TRANSACTION_unInitCamera, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().unInitCamera(packageName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Accepts only the first non-null implementation: it returns false and changes nothing
         * when one is already set or the argument is null. For example, setDefaultImpl(a) returns
         * true, then setDefaultImpl(b) returns false and a stays in place.
         */
        public static boolean setDefaultImpl(IGDCameraService iGDCameraService) {
            if (Proxy.sDefaultImpl != null || iGDCameraService == null) {
                return false;
            }
            Proxy.sDefaultImpl = iGDCameraService;
            return true;
        }

        /**
         * Returns the stored fallback or null. Each Proxy method reads it at call time, so a
         * fallback set after a Proxy was created still applies to it.
         */
        public static IGDCameraService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * An implementation that does nothing: every boolean method answers false and getRecommendSize
     * answers null. Being an IGDCameraService, it can be passed to setDefaultImpl.
     */
    class Default implements IGDCameraService {

        @Override
        public IBinder asBinder() {
            // There is no Binder behind this object, so it works only as an in-process
            // implementation.
            return null;
        }

        @Override
        public boolean registerCameraStateCallback(String packageName, IGDCameraStateCallBack callBack) throws RemoteException {
            return false;
        }

        @Override
        public boolean unregisterCameraStateCallback(String packageName, IGDCameraStateCallBack callBack) throws RemoteException {
            return false;
        }

        @Override
        public boolean isSupportArNavi(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public IGDSize getRecommendSize(String packageName) throws RemoteException {
            // Null here matches what a client gets when the service sends no size, since
            // onTransact writes a null binder in that case.
            return null;
        }

        @Override
        public boolean isCameraConnected(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public boolean isCameraOpened(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public boolean initCamera(String packageName, GDArCameraParam arCameraParam, Surface surface) throws RemoteException {
            return false;
        }

        @Override
        public boolean openCamera(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public boolean closeCamera(String packageName) throws RemoteException {
            return false;
        }

        @Override
        public boolean unInitCamera(String packageName) throws RemoteException {
            return false;
        }
    }
}
