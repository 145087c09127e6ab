/*
 * Defines the Binder contract for the client's frame, device-state and option-reply callbacks.
 * Stub reads incoming transactions by code and dispatches them to the implementation, while Proxy
 * writes each call into a Parcel and sends it to the remote binder. Both sides must use the same
 * descriptor, transaction codes and argument order, or onTransact reads fields into the wrong
 * parameters. Every Proxy call passes flags 0, so it blocks until the client returns and rethrows
 * any exception the client reported.
 */
package com.telrilia.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client's callback of ISocolYuvAidlInterface (set with setCallback): a frame is in the shared
 * memory, the device state, the reply to a requested option. The client implements Stub; this app
 * calls it through the Proxy.
 */
public interface IAidlDataCallback extends IInterface {
    /** A frame of length bytes at offset in the shared memory. */
    void callback(int offset, int length, int format, int width, int height) throws RemoteException;

    /**
     * Device state pushed to the client; the two booleans travel as ints, 1 for true and 0 for
     * false.
     */
    void receiveDevState(byte[] state, String fdError, String cmdFdError, boolean isInit, boolean isPreviewing,
                         String info) throws RemoteException;

    /** The JSON reply (ReplyBean) to a requestOption. */
    void replyOption(String json) throws RemoteException;

    abstract class Stub extends Binder implements IAidlDataCallback {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface
         * before any arguments are read; onTransact also answers INTERFACE_TRANSACTION with it.
         */
        private static final String DESCRIPTOR = "com.telrilia.camera.IAidlDataCallback";
        /**
         * Transaction codes shared by Stub and Proxy; changing one side alone sends calls to the
         * wrong handler or to super.onTransact.
         */
        static final int TRANSACTION_callback = 1;
        static final int TRANSACTION_receiveDevState = 2;
        static final int TRANSACTION_replyOption = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // finds it and asInterface skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in this process, else a Proxy.
         */
        public static IAidlDataCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAidlDataCallback) {
                return (IAidlDataCallback) iin;
            }
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in the order the Proxy writes them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_callback:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the five ints are read as offset,
                    // length, format, width, height, matching the Proxy's write order.
                    this.callback(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    // Marks success so the Proxy's readException returns without throwing.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_receiveDevState:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads the length-prefixed array written by writeByteArray,
                    // and the ints are turned back into booleans by comparing them with 0.
                    this.receiveDevState(data.createByteArray(), data.readString(), data.readString(),
                            data.readInt() != 0, data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_replyOption:
                    data.enforceInterface(DESCRIPTOR);
                    this.replyOption(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the token and the arguments, sends a blocking transaction and reads the reply's exception.
         */
        private static class Proxy implements IAidlDataCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void callback(int offset, int length, int format, int width, int height) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    _data.writeInt(format);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    // Flags 0 makes this a two-way call: the thread waits here until the client's
                    // onTransact finishes.
                    this.mRemote.transact(TRANSACTION_callback, _data, _reply, 0);
                    // Rethrows, as a local exception, any exception the client wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void receiveDevState(byte[] state, String fdError, String cmdFdError, boolean isInit,
                                        boolean isPreviewing, String info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(state);
                    _data.writeString(fdError);
                    _data.writeString(cmdFdError);
                    // Booleans are sent as 1 or 0 because the Stub reads them back with readInt()
                    // != 0.
                    _data.writeInt(isInit ? 1 : 0);
                    _data.writeInt(isPreviewing ? 1 : 0);
                    _data.writeString(info);
                    this.mRemote.transact(TRANSACTION_receiveDevState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void replyOption(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json);
                    this.mRemote.transact(TRANSACTION_replyOption, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
