/*
 * Checks AdvertisingIdProxy's two calls against a fake in-process Binder, and that a service
 * connection arriving late never blocks the thread that delivers it.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;

public class AdvertisingIdProxyTest extends PushTestBase {
    @Test
    public void readsIdAndAnswersOptOutNegated() throws Exception {
        // Google's service: 1 gives the id, 2 answers with the flag it was sent.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws unless the proxy wrote this interface token first, so a wrong descriptor
                // fails the test.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) reply.writeString("ad-1");
                else reply.writeInt(data.readInt());
                return true;
            }
        };
        AdvertisingIdProxy proxy = new AdvertisingIdProxy(service);
        assertEquals("ad-1", proxy.getAdvertisingId());
        // The fake echoes the flag it was sent, so true comes back as false and false as true.
        assertFalse(proxy.setOptOut(true));
        assertTrue(proxy.setOptOut(false));
    }

    @Test
    public void binderArrivingAfterTheWaitNeverBlocks() throws Exception {
        ServiceBinderConnection connection = new ServiceBinderConnection(10);
        // Nothing has connected yet, so the wait ends empty and returns null.
        assertNull(connection.awaitBinder());
        Binder first = new Binder(), second = new Binder();
        Thread main = new Thread(() -> { // the service connects late, then disconnects and connects again
            connection.onServiceConnected(null, first);
            connection.onServiceConnected(null, second);
        });
        main.start();
        main.join(5000);
        // A delivery that waited for a reader would still leave this thread alive after five
        // seconds.
        assertFalse(main.isAlive());
    }
}
