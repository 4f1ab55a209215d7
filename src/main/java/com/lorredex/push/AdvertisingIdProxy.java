package com.lorredex.push;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy to {@code com.google.android.gms.ads.identifier.internal.IAdvertisingIdService}.
 */
final class AdvertisingIdProxy implements IInterface {

    /**
     * Instantiates an {@code AdvertisingIdProxy} instance.
     *
     * @param remote A {@link IBinder} of {@code com.google.android.gms.ads.identifier.
     * internal.IAdvertisingIdService}.
     */
    public AdvertisingIdProxy(IBinder remote) {
        this.remote = remote;
    }

    /**
     * Reads the advertising ID from the remote service (transaction 1).
     *
     * @return String representing the advertising ID
     * @throws RemoteException
     */
    public String getAdvertisingId() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String advertisingId;
        try {
            // The token must match the descriptor the remote stub checks, or the call is rejected.
            data.writeInterfaceToken(
                    "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // Flags 0 make a synchronous call that blocks until the reply arrives. The parcels are
            // recycled in finally even if transact throws.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // This rethrows any exception the remote side wrote ahead of the result.
            reply.readException();
            advertisingId = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return advertisingId;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Sends the flag to the remote service (transaction 2) and returns the negation of
     * the boolean it replies with.
     *
     * @param isAdTrackingEnabled flag written to the request
     * @return the negated reply
     * @throws RemoteException
     */
    public Boolean setOptOut(boolean isAdTrackingEnabled) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean trackingLimited;
        try {
            data.writeInterfaceToken(
                    "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            data.writeInt(isAdTrackingEnabled ? 1 : 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
            reply.readException();
            // Booleans travel as ints, so any nonzero reply counts as true.
            trackingLimited = reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return !trackingLimited;
    }

    /**
     * This binder proxy instance is used to call methods defined in {@code
     * com.google.android.gms.ads.identifier.internal.IAdvertisingIdService}.
     */
    private IBinder remote;
}
