/*
 * Robolectric tests for DeviceState's persistence and toMap output. Most checks save through one
 * instance and read through a fresh one, so the value has to come from preferences rather than
 * memory. The tests cover how the installation id keeps its type, how an app update drops the
 * token, which fields toMap includes, and which token error is kept.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.lorredex.push.Payload;
import com.lorredex.push.PreferenceCodec;
import com.lorredex.push.PushDeviceUtils;
import com.lorredex.push.PushTestBase;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DeviceStateTest extends PushTestBase {
    /**
     * Reloading in a new DeviceState proves that saveInstallationId persisted the value, not just
     * the field.
     */
    private Object savedAndReloaded(Object id) {
        DeviceState state = new DeviceState(app);
        state.installationId = id;
        state.saveInstallationId();
        return new DeviceState(app).getInstallationId();
    }

    @Test
    public void installationIdKeepsItsTypeAcrossInstances() {
        // The integer 42 and the string "42" must come back as different types.
        assertEquals(42, savedAndReloaded(42));
        assertEquals("42", savedAndReloaded("42"));
        // A stored value that is no one-element JSON array leaves no id.
        for (String bad : new String[] {"[]", "42"}) {
            // The bad value is stored in the same encoded form DeviceState uses, so decoding
            // succeeds and only the array check can reject it.
            PushDeviceUtils.getPreferences(app).edit().putString("installationId", PreferenceCodec.encode(app, bad)).apply();
            assertNull(new DeviceState(app).getInstallationId());
        }
    }

    @Test
    public void deviceTokenIsDroppedAfterAnAppUpdate() {
        new DeviceState(app).saveDeviceToken(Payload.of("tok"));
        assertEquals("tok", new DeviceState(app).getDeviceToken().value());

        // Raising the shadowed package's versionCode makes the next DeviceState see an app update,
        // so the saved "tok" is no longer returned.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        assertNull(new DeviceState(app).getDeviceToken());
    }

    @Test
    public void toMapHoldsOnlyTheFieldsThatAreSet() {
        DeviceState state = new DeviceState(app);
        // Null app version, user and token clear these fields so the map holds only the four
        // default entries.
        state.setAppVersion(null);
        state.setUserIdentity(Payload.of(null));
        state.saveDeviceToken(Payload.of(null));
        assertEquals(Map.of("deviceType", "android", "adIdEnabled", false, "status", "Active",
                "timeZone", TimeZone.getDefault().getID()), state.toMap());

        // The adId is set through a separate instance but appears in state's map, so toMap reads
        // it from storage at call time.
        new DeviceState(app).setAdId("ad-1");
        state.installationId = 7;
        state.setAppId("app");
        state.setAppVersion("1.2");
        state.saveDeviceToken(Payload.of("tok"));
        state.setTokenStatus("ok");
        state.setUserIdentity(Payload.of("user"));
        String[] subscriptions = {"news"};
        state.setSubscriptions(subscriptions);
        state.setAdIdEnabled(true);
        HashMap<String, Object> map = state.toMap();
        assertEquals("ad-1", map.get("adId"));
        // This asserts the same array object rather than a copy. Both entries are then removed
        // because Map.of equality would compare the array by reference.
        assertEquals(subscriptions, map.get("subscriptions"));
        map.remove("adId");
        map.remove("subscriptions");
        assertEquals(Map.of("id", 7, "appId", "app", "appVersion", "1.2", "deviceToken", "tok", "tokenStatus", "ok",
                "userId", "user", "deviceType", "android", "adIdEnabled", true, "status", "Active",
                "timeZone", TimeZone.getDefault().getID()), map);
    }

    @Test
    public void tokenErrorIsKeptUntilANewMessage() {
        DeviceState state = new DeviceState(app);
        state.setUserIdentity(Payload.of(null));
        state.saveDeviceToken(Payload.of(null));
        // The second call has a null message and code 4, yet the map keeps code 3 and the first
        // message under "tokenErr".
        state.setTokenError("SERVICE_NOT_AVAILABLE", 3);
        state.setTokenError(null, 4);
        assertEquals(Map.of("code", 3, "message", "SERVICE_NOT_AVAILABLE"), state.toMap().get("tokenErr"));
    }
}
