/*
 * Binder plumbing for a two-method command interface, where each call carries an int type and a
 * JSON string. A service subclasses Stub, which unpacks incoming transactions and calls its own
 * methods. Callers pass the IBinder they receive to asInterface and get either the Stub itself, in
 * the same process, or a Proxy that packs the arguments into Parcels and transacts through the
 * remote binder. Both sides must agree on the descriptor, on the codes 1 and 2, and on writing the
 * int before the string.
 */
package com.telrilia.camera.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISmAidlInterface  extends IInterface {

    void sendCmd(int type, String json) throws RemoteException;
    void response(int type, String json) throws RemoteException;

    abstract class Stub extends Binder implements ISmAidlInterface
    {
        /**
         * Interface token the Proxy writes first; enforceInterface rejects a transaction that
         * carries any other token.
         */
        private static final String DESCRIPTOR = "com.telrilia.camera.ISmAidlInterface";
        /**
         * These must match the codes the Proxy sends; any other code except INTERFACE_TRANSACTION
         * falls through to Binder's default handling.
         */
        static final int TRANSACTION_sendCmd = 1;
        static final int TRANSACTION_response = 2;

        public Stub()
        {
            // Registers this object so that queryLocalInterface in the same process returns it
            // instead of a Proxy being built.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmAidlInterface asInterface(IBinder obj)
        {
            // A null binder yields null, a local Stub is returned as it is, and any other binder
            // is wrapped in a new Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && ((iInterface instanceof ISmAidlInterface))) {
                return (ISmAidlInterface)iInterface;
            }
            return new Proxy(obj);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendCmd:
                    // Reads in the order the Proxy writes: token, int, then string.
                    data.enforceInterface(DESCRIPTOR);
                    sendCmd(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_response:
                    data.enforceInterface(DESCRIPTOR);
                    response(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements ISmAidlInterface
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void sendCmd(int type, String json) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(json);
                    this.mRemote.transact(Stub.TRANSACTION_sendCmd, _data, _reply, 0);
                    // Rethrows an exception that the service wrote into the reply.
                    _reply.readException();
                }
                finally {
                    // Parcels come from a pool and go back even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Packs its arguments exactly as sendCmd does; only the transaction code differs.
             */
            @Override
            public void response(int type, String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(json);
                    this.mRemote.transact(Stub.TRANSACTION_response, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
