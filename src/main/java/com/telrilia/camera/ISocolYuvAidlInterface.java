/*
 * Defines a Binder IPC contract for nine remote calls: setup with width, height and frame rate,
 * fetching a ParcelFileDescriptor and an int length, registering an IAidlDataCallback, setting a
 * status, teardown, a state sync, sending a byte payload with strings, and an option request. On
 * the serving side, Stub.onTransact checks the interface token, reads each call's arguments,
 * invokes the abstract method and writes the reply. On the calling side, Proxy writes the same
 * token and arguments in the same order, calls transact synchronously and reads back any exception
 * and result. Both sides share the DESCRIPTOR string and the transaction codes. When a remote does
 * not handle a code, a static fallback set through Stub.setDefaultImpl is called instead.
 */
package com.telrilia.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through Proxy crosses a process boundary
 * and can fail in transport or rethrow an exception raised by the remote implementation.
 */
public interface ISocolYuvAidlInterface extends IInterface {
    /**
     * The three ints travel in the order width, height, frameRate, and the receiving side reads
     * them back in that same order.
     */
    void init(int width, int height, int frameRate) throws RemoteException;

    /**
     * May return null; on the wire a 1 or 0 presence flag comes before the descriptor so the
     * receiver can tell the two cases apart.
     */
    ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException;

    /**
     * Travels as a single int after the exception header; the Default implementation returns 0.
     */
    int getParcelFileLength() throws RemoteException;

    /**
     * The callback crosses as a binder object; a null callback is sent as a null binder and
     * arrives as null after Stub.asInterface.
     */
    void setCallback(IAidlDataCallback iAidlDataCallback) throws RemoteException;

    void setStatus(int status) throws RemoteException;

    void unInit() throws RemoteException;

    void syncDevState() throws RemoteException;

    /**
     * writeByteArray records the array length before the bytes, so a null array is written as
     * length -1 and createByteArray on the receiving side turns it back into null.
     */
    void sendData(byte[] data, String method, int getlen, String outjson) throws RemoteException;

    void requestOption(String option) throws RemoteException;

    /**
     * Server-side base class: a service subclasses it, implements the nine methods and hands the
     * instance out as its IBinder; incoming calls reach those methods through onTransact.
     */
    abstract class Stub extends Binder implements ISocolYuvAidlInterface {
        /**
         * Written at the head of every request and checked by enforceInterface, so a parcel meant
         * for another interface is rejected; both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.telrilia.camera.ISocolYuvAidlInterface";
        /**
         * Codes 1 to 9 map each transaction to one method; Proxy and Stub must agree on every
         * value, and renumbering any of them sends calls from an older peer to the wrong method.
         */
        static final int TRANSACTION_getParcelFileDescriptor = 2;
        static final int TRANSACTION_getParcelFileLength = 3;
        static final int TRANSACTION_init = 1;
        static final int TRANSACTION_requestOption = 9;
        static final int TRANSACTION_sendData = 8;
        static final int TRANSACTION_setCallback = 4;
        static final int TRANSACTION_setStatus = 5;
        static final int TRANSACTION_syncDevState = 7;
        static final int TRANSACTION_unInit = 6;

        /**
         * attachInterface lets queryLocalInterface return this object, which is how asInterface
         * avoids parceling for callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. If the binder is a local Stub, it is returned as-is and calls become
         * plain Java calls. Any other binder, such as one from another process, is wrapped in a
         * new Proxy whose calls are parceled.
         */
        public static ISocolYuvAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISocolYuvAidlInterface) {
                return (ISocolYuvAidlInterface) iin;
            }
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads its arguments in exactly the order the matching Proxy method wrote them,
         * and writes writeNoException before any result, because the Proxy calls readException
         * first and only then reads the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries are answered without enforceInterface, since the caller is
                // asking which interface this is.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_init:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three readInt calls consume
                    // width, height and frameRate in that order.
                    this.init(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getParcelFileDescriptor:
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _result = this.getParcelFileDescriptor();
                    reply.writeNoException();
                    // 1 means a descriptor follows and 0 means null; Proxy.getParcelFileDescriptor
                    // branches on the same flag.
                    if (_result != null) {
                        reply.writeInt(1);
                        // Written as a return value: this process's copy is closed once written.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getParcelFileLength:
                    data.enforceInterface(DESCRIPTOR);
                    int _result1 = this.getParcelFileLength();
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                case TRANSACTION_setCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface on the received binder yields the local callback object when it
                    // lives in this process and a proxy otherwise.
                    IAidlDataCallback _arg0 = IAidlDataCallback.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setStatus:
                    data.enforceInterface(DESCRIPTOR);
                    this.setStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unInit:
                    data.enforceInterface(DESCRIPTOR);
                    this.unInit();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_syncDevState:
                    data.enforceInterface(DESCRIPTOR);
                    this.syncDevState();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendData:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order is byte array, string, int, string, mirroring the four writes in
                    // Proxy.sendData; swapping any two would misread the parcel.
                    this.sendData(data.createByteArray(), data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_requestOption:
                    data.enforceInterface(DESCRIPTOR);
                    this.requestOption(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 1 to 9 go to Binder's own handling, which may return false; a
                    // false result makes the calling Proxy try the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The fallback can be set only once: the call returns false without changing anything if
         * one is already set or if impl is null.
         */
        public static boolean setDefaultImpl(ISocolYuvAidlInterface impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISocolYuvAidlInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Client-side wrapper around a remote binder. Each method obtains a request and a reply
         * Parcel, writes the token and arguments, transacts with flags 0 so the call blocks until
         * the reply arrives, and recycles both parcels in finally so they return to the pool even
         * when an exception is thrown.
         */
        private static class Proxy implements ISocolYuvAidlInterface {
            private IBinder mRemote;
            /**
             * Static, so one fallback is shared by every Proxy instance; it is consulted only when
             * transact returns false.
             */
            public static ISocolYuvAidlInterface sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ISocolYuvAidlInterface.Stub.DESCRIPTOR;
            }

            public void init(int width, int height, int frameRate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(frameRate);
                    // A false result from transact means the remote did not handle the code; if a
                    // fallback exists the call is routed to it and the reply parcel is not read.
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_init, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        ISocolYuvAidlInterface.Stub.getDefaultImpl().init(width, height, frameRate);
                        return;
                    }

                    // Rethrows any exception the remote reported before writeNoException, so
                    // remote failures surface to this caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_getParcelFileDescriptor, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        // The fallback's result is returned directly, and the finally block still
                        // recycles both parcels.
                        ParcelFileDescriptor _defaultResult = ISocolYuvAidlInterface.Stub.getDefaultImpl().getParcelFileDescriptor();
                        return _defaultResult;
                    }

                    _reply.readException();
                    // Reads the presence flag the Stub wrote: 0 yields null, anything else means a
                    // descriptor follows in the reply.
                    if (_reply.readInt() != 0) {
                        // The descriptor created here refers to a file descriptor received into
                        // this process and belongs to the caller.
                        _result = ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public int getParcelFileLength() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_getParcelFileLength, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        int _defaultResult = ISocolYuvAidlInterface.Stub.getDefaultImpl().getParcelFileLength();
                        return _defaultResult;
                    }

                    _reply.readException();
                    // The int follows the exception header, the same order in which the Stub wrote
                    // them.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void setCallback(IAidlDataCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    // A null callback is written as a null binder, so the call also works with
                    // null and the remote side receives null.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        ISocolYuvAidlInterface.Stub.getDefaultImpl().setCallback(cb);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void setStatus(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    // A single int; what each value means is left to the remote implementation.
                    _data.writeInt(status);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_setStatus, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        ISocolYuvAidlInterface.Stub.getDefaultImpl().setStatus(status);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void unInit() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_unInit, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        ISocolYuvAidlInterface.Stub.getDefaultImpl().unInit();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void syncDevState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_syncDevState, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        ISocolYuvAidlInterface.Stub.getDefaultImpl().syncDevState();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void sendData(byte[] data, String method, int getlen, String outjson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    // The four writes here fix the order that the Stub's sendData case reads back.
                    _data.writeByteArray(data);
                    _data.writeString(method);
                    _data.writeInt(getlen);
                    _data.writeString(outjson);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_sendData, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        ISocolYuvAidlInterface.Stub.getDefaultImpl().sendData(data, method, getlen, outjson);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void requestOption(String option) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ISocolYuvAidlInterface.Stub.DESCRIPTOR);
                    // writeString also carries a null string, and readString on the Stub side
                    // returns it as null.
                    _data.writeString(option);
                    boolean _status = this.mRemote.transact(ISocolYuvAidlInterface.Stub.TRANSACTION_requestOption, _data, _reply, 0);
                    if (!_status && ISocolYuvAidlInterface.Stub.getDefaultImpl() != null) {
                        ISocolYuvAidlInterface.Stub.getDefaultImpl().requestOption(option);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    /**
     * Implementation in which every method does nothing; the getters return null or 0 and asBinder
     * returns null. Passed to setDefaultImpl, it makes transactions the remote does not handle
     * complete quietly instead of reading an empty reply.
     */
    class Default implements ISocolYuvAidlInterface {
        public void init(int width, int height, int frameRate) throws RemoteException {
        }

        public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
            return null;
        }

        public int getParcelFileLength() throws RemoteException {
            return 0;
        }

        public void setCallback(IAidlDataCallback cb) throws RemoteException {
        }

        public void setStatus(int status) throws RemoteException {
        }

        public void unInit() throws RemoteException {
        }

        public void syncDevState() throws RemoteException {
        }

        public void sendData(byte[] data, String method, int getlen, String outjson) throws RemoteException {
        }

        public void requestOption(String option) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
