/*
 * Answers each call by checking the caller's interface token, then writing a no-exception header
 * and the reply. Code 1 gets the id string; every other code gets the flag as 1 or 0.
 */
package com.lorredex.push.example;

import android.os.Binder;
import android.os.Parcel;

/**
 * A plain stand-in for the device's advertising-id service: answers its two transactions (1: the
 * id, 2: the opt-out flag) with the values it was made with.
 */
public class AdIdService extends Binder {
    private final String descriptor;
    private final String adId;
    private final boolean flag;

    public AdIdService(String descriptor, String adId, boolean flag) {
        this.descriptor = descriptor;
        this.adId = adId;
        this.flag = flag;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // The descriptor must equal the token the caller's proxy writes, or this throws before any
        // reply is written.
        data.enforceInterface(descriptor);
        reply.writeNoException();
        if (code == 1) reply.writeString(adId);
        else reply.writeInt(flag ? 1 : 0);
        return true;
    }
}
