/*
 * Tests the client proxy for an open device identifier service against an in-process Binder fake.
 * It covers the identifier, the tracking-limit flag read as an int, and service exceptions
 * rethrown to the caller.
 */
package ir.dorravo.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import com.lorredex.push.PushTestBase;

import org.junit.Test;

public class OpenDeviceIdentifierTest extends PushTestBase {
    /** The vendor's service: 1 gives the id, 2 the limit flag, or the exception it was given. */
    private static OpenDeviceIdentifier proxyTo(String id, int limited, RuntimeException error) {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Every call must carry this interface token, so a proxy that writes a different
                // descriptor fails the transaction here.
                data.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                // The error is checked before the code, so every call, whatever its number,
                // answers with the exception.
                if (error != null) {
                    // Parcel can carry a SecurityException, so the proxy's readException rethrows
                    // the same type on the caller's side.
                    reply.writeException(error);
                    return true;
                }
                reply.writeNoException();
                if (code == 1) reply.writeString(id);
                else if (code == 2) reply.writeInt(limited);
                else return false;
                return true;
            }
        };
        return new OpenDeviceIdentifier.OpenDeviceIdentifierStub.OpenDeviceIdentifierProxy(service);
    }

    @Test
    public void readsIdentifierAndTrackingLimit() {
        OpenDeviceIdentifier proxy = proxyTo("oaid-1", 1, null);
        assertEquals("oaid-1", proxy.getIdentifier());
        assertTrue(proxy.isTrackingLimited());
        assertFalse(proxyTo("oaid-1", 0, null).isTrackingLimited());
    }

    @Test
    public void serviceExceptionReachesTheCaller() {
        OpenDeviceIdentifier proxy = proxyTo(null, 0, new SecurityException("denied"));
        assertThrows(SecurityException.class, proxy::getIdentifier);
        assertThrows(SecurityException.class, proxy::isTrackingLimited);
    }
}
