package pl.belnozo.mobience.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the MonitorService: a client registers its RemoteListener, then sends a
 * request (its data collector ids, or "getUUID"); the answer comes through the listener.
 */
public interface IScript extends IInterface {

    String DESCRIPTOR = "pl.belnozo.mobience.sdk.IScript";

    void registerListener(RemoteListener listener) throws RemoteException;

    void sendRequest(String packageName, String request) throws RemoteException;

    abstract class ScriptStub extends Binder implements IScript {

        /**
         * Transaction codes are the wire contract between the Proxy and the stub, so both ends
         * must keep this order. A new method goes after the last one.
         */
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION + 1;

        public ScriptStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScript asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, the stub itself is returned, so calls run
            // directly without parceling.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IScript) {
                return (IScript) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerListener:
                    // Rejects a parcel whose first token is not DESCRIPTOR; the Proxy always
                    // writes that token first.
                    data.enforceInterface(DESCRIPTOR);
                    registerListener(RemoteListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendRequest:
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the Proxy wrote them: package name, then request.
                    String packageName = data.readString();
                    String request = data.readString();
                    sendRequest(packageName, request);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class Proxy implements IScript {

            private final IBinder binder;

            Proxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void registerListener(RemoteListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which asInterface turns back into
                    // null on the service side.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    binder.transact(TRANSACTION_registerListener, data, reply, 0);
                    // Rethrows here an exception that the service side wrote into the reply.
                    reply.readException();
                } finally {
                    // Parcels come from a pool and are given back even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendRequest(String packageName, String request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(request);
                    binder.transact(TRANSACTION_sendRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
