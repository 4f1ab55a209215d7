/*
 * Exercises AdpPushClient registration against a local RestBackend. It covers the stored context
 * and config, and a successful register that records the installation, broker address and ad id
 * and starts PushService with START. It also covers re-registration after an app restart, and a
 * failed register that reports, counts a retry and succeeds once the back end returns. A listener
 * collects AppState and ChabokCommunicateStatus events so tests can check what was posted.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.lorredex.push.config.Environment;
import com.lorredex.push.example.AdIdService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import backend.RestBackend;

public class RegistrationTest extends PushTestBase {
    private RestBackend backend;
    private final List<Object> bus = new CopyOnWriteArrayList<>();

    @Before
    public void startBackend() {
        // No broker runs here; 1883 is only the port the back end hands out, checked as stored.
        backend = new RestBackend(18480, "127.0.0.1", 1883);
        backend.start();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"),
                new AdIdService("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService", "ad-1", false));
        Robolectric.buildActivity(Activity.class).setup();
        client.addListener(new Object() {
            public void onEvent(AppState state) {
                bus.add(state);
            }

            public void onEvent(ChabokCommunicateStatus status) {
                bus.add(status);
            }
        });
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Blocks until the callback fires and returns the reference holding the user id or the
     * Throwable.
     */
    private AtomicReference<Object> register(String user) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        client.register(user, new Callback<String>() {
            public void onSuccess(String userId) {
                result.set(userId);
            }

            public void onFailure(Throwable t) {
                result.set(t);
            }
        });
        await(() -> result.get() != null);
        return result;
    }

    @Test
    public void startKeepsContextAndConfig() throws Exception {
        assertEquals(app, AdpPushClient.getContext());
        assertEquals("com.lorredex.push", AdpPushClient.packageName);
        // A second init returns the first instance, ignoring the new environment and null
        // activity.
        assertTrue(client == AdpPushClient.get() && client == AdpPushClient.init(app, null, Environment.PRODUCTION));
        assertEquals(Activity.class, client.getNotifActivityClass(null));
    }

    @Test
    public void registerSavesInstallationStoresBrokerAndStartsService() throws Exception {
        String deepLink[] = new String[1];
        client.setOnDeeplinkResponseListener(link -> deepLink[0] = link);
        backend.setDeepLink("example://welcome");
        assertEquals("alice", register("alice").get());

        String id = client.getInstallationId();
        assertEquals("alice", backend.installation(id).getString("userId"));
        assertEquals("ad-1", backend.installation(id).getString("adId"));
        assertEquals("example", client.getAppId());
        assertEquals("alice", client.getUserId());
        assertEquals("127.0.0.1", PushDeviceUtils.getPreferences(app).getString("host", null));
        assertEquals("1883", PushDeviceUtils.getPreferences(app).getString("port", null));
        assertTrue(bus.contains(AppState.REGISTERED));
        Intent[] started = new Intent[1];
        // Drains started services until a START intent turns up, since others may have been
        // started before it.
        await(() -> {
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                if ("START".equals(next.getAction())) started[0] = next;
            return started[0] != null;
        });
        assertNotNull(started[0]);
        // The deep link set on the back end reaches the listener asynchronously, after register
        // returns.
        await(() -> deepLink[0] != null);
        assertEquals("example://welcome", deepLink[0]);

        // the id survives a restart of the app, and the same installation is updated
        AdpPushClient.instance = null;
        client = AdpPushClient.init(app, Activity.class, Environment.SANDBOX);
        assertEquals(id, client.getInstallationId());
        register("alice");
        // Registering again updates the existing installation instead of adding one.
        assertEquals(1, backend.installationCount());
    }

    @Test
    public void failedRegistrationReportsAndRetries() throws Exception {
        backend.stop();
        int retries = AdpPushClient.installationRetries;
        // With the back end down, register fails and no installation id is kept.
        assertTrue(register("bob").get() instanceof Throwable);
        assertNull(client.getInstallationId());
        // The retry counter rises asynchronously after the failure is reported, so both are
        // awaited.
        await(() -> bus.contains(ChabokCommunicateStatus.FailInstallationReq) && AdpPushClient.installationRetries != retries);
        assertTrue(bus.contains(ChabokCommunicateStatus.FailInstallationReq));
        assertEquals(retries + 1, AdpPushClient.installationRetries);

        backend = new RestBackend(18480, "127.0.0.1", 1883);
        backend.start();
        // The pending retry reaches the restarted back end and resets the counter to zero.
        await(() -> AdpPushClient.installationRetries == 0);
        assertNotNull(backend.installation(client.getInstallationId()));
    }
}
