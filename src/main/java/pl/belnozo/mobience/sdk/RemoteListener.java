package pl.belnozo.mobience.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for sending an event with two strings to another process. Both sides must use
 * the same descriptor string and transaction code.
 */
public interface RemoteListener extends IInterface {

    void deliverEvent(String description, String param) throws RemoteException;

    abstract class Stub extends Binder implements RemoteListener {

        public Stub() {
            attachInterface(this, "pl.belnozo.mobience.sdk.RemoteListener");
        }

        /**
         * Returns the local object when the binder lives in this process. Otherwise it wraps the
         * binder in a Proxy that sends the call through transact().
         */
        public static RemoteListener asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("pl.belnozo.mobience.sdk.RemoteListener");
            if (((iin!=null)&&(iin instanceof RemoteListener))) {
                return ((RemoteListener)iin);
            }
            else
            {
                return new RemoteListener.Stub.Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("pl.belnozo.mobience.sdk.RemoteListener");
                    return true;
                }
                case TRANSACTION_deliverEvent:
                {
                    // Rejects a parcel whose interface token does not match the descriptor.
                    // Strings are then read in the same order that Proxy writes them.
                    data.enforceInterface("pl.belnozo.mobience.sdk.RemoteListener");
                    String description = data.readString();
                    String param = data.readString();
                    this.deliverEvent(description, param);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The one call code. Values below FIRST_CALL_TRANSACTION are reserved for system
         * transactions.
         */
        static final int TRANSACTION_deliverEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final class Proxy implements RemoteListener {

            private IBinder binder;

            Proxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public final IBinder asBinder() {
                return binder;
            }

            @Override
            public final void deliverEvent(String description, String param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("pl.belnozo.mobience.sdk.RemoteListener");
                    _data.writeString(description);
                    _data.writeString(param);
                    // Flags 0 make this a two-way call that blocks until the other side replies.
                    // readException() then rethrows any error sent back from the remote side.
                    binder.transact(RemoteListener.Stub.TRANSACTION_deliverEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
