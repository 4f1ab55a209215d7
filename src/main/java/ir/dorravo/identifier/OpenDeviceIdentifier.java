/*
 * Declares a binder interface with two queries, an identifier string and a tracking-limited flag,
 * plus a client-side proxy that turns each query into a Parcel transaction on a remote IBinder.
 * Each proxy call writes the interface token, makes a blocking call, lets readException raise any
 * error the remote side reported, and then reads the typed result. Both parcels are recycled in
 * finally on every path. Any throwable, including a checked one from transact, leaves the method
 * unchecked through sneakyThrow.
 */
package ir.dorravo.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OpenDeviceIdentifier
        extends IInterface
{
    boolean isTrackingLimited();

    String getIdentifier();

    /**
     * Abstract holder for the proxy class and the flag constant.
     */
    abstract class OpenDeviceIdentifierStub
            extends Binder
            implements OpenDeviceIdentifier
    {
        public OpenDeviceIdentifierStub()
        {
        }

        public static class OpenDeviceIdentifierProxy
                implements OpenDeviceIdentifier
        {

            public IBinder asBinder()
            {
                return remote;
            }

            public String getIdentifier()
            {
                try
                {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try
                    {
                        // The receiving side compares this token with its own descriptor, so the
                        // text must match exactly.
                        data.writeInterfaceToken(
                                "com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                        // The first call code selects getIdentifier and the next isTrackingLimited; both
                        // must match the service's numbering.
                        remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, NO_FLAGS);
                        // The reply begins with an exception header, so this must run before the
                        // result is read.
                        reply.readException();
                        return reply.readString();
                    }
                    finally
                    {
                        reply.recycle();
                        data.recycle();
                    }
                }
                catch (Throwable thrown)
                {
                    // sneakyThrow never returns; its RuntimeException return type only lets this
                    // throw statement compile.
                    throw sneakyThrow(thrown);
                }
            }

            public boolean isTrackingLimited()
            {
                try
                {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try
                    {
                        data.writeInterfaceToken(
                                "com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                        remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, NO_FLAGS);
                        reply.readException();
                        // Any nonzero int counts as true: 1 gives true and 0 gives false.
                        return reply.readInt() != 0;
                    }
                    finally
                    {
                        reply.recycle();
                        data.recycle();
                    }
                }
                catch (Throwable thrown)
                {
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows any throwable, checked ones included, without declaring it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
                    throws T
            {
                throw (T) thrown;
            }

            /**
             * Public and mutable; asBinder returns this same reference, and a null value fails
             * inside transact.
             */
            public IBinder remote;

            public OpenDeviceIdentifierProxy(IBinder ibinder)
            {
                remote = ibinder;
            }
        }


        /**
         * Zero requests a two-way call in which the caller waits for the reply to be filled.
         */
        public static final int NO_FLAGS = 0;
    }
}
