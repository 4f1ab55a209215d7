/*
 * Checks what ChabokFirebaseMessaging.onNewToken does for an installation registered against a
 * local RestBackend. It posts the token on the bus as a DeviceToken, saves it in preferences,
 * sends it to the backend, and subscribes the stored public topics again.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import backend.RestBackend;
import de.greenrobot.event.EventBus;

/** ChabokFirebaseMessaging.onNewToken, as FCM calls it on the service the host created. */
public class FcmTokenTest extends PushTestBase {
    final List<DeviceToken> tokens = new CopyOnWriteArrayList<>();

    public class Recorder {
        public void onEvent(DeviceToken token) {
            tokens.add(token);
        }
    }

    @Test
    public void newTokenIsPostedKeptSentAndChannelsResubscribedOnce() throws Exception {
        RestBackend backend = new RestBackend(18480, "127.0.0.1", 1);
        backend.start();
        try {
            // Robolectric refuses to bind these two services, so no fake service is needed for
            // them.
            shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            shadowOf(app).declareActionUnbindable("com.uodis.opendevice.OPENIDS_SERVICE");
            AtomicReference<Object> registered = new AtomicReference<>();
            // Registration must finish first, so the installation id exists for the backend lookup
            // below.
            client.register("token-user", new Callback<String>() {
                public void onSuccess(String userId) {
                    registered.set(userId);
                }

                public void onFailure(Throwable t) {
                    registered.set(t);
                }
            });
            await(() -> registered.get() != null);
            String id = client.getInstallationId();
            assertEquals("token-user", registered.get());

            // After the new token, chabok and sports are expected among the subscriptions, while
            // private/alerts, alerts and the raw name default are not.
            PushDeviceUtils.getPreferences(app).edit().putStringSet("topics",
                    new HashSet<>(Arrays.asList("default", "public/sports", "private/alerts"))).commit();
            // Unsubscribing first means the later subscriptions can only come from onNewToken.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("chabok");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sports");
            EventBus.getDefault().register(new Recorder());
            ChabokFirebaseMessaging service = Robolectric.buildService(ChabokFirebaseMessaging.class).create().get();

            service.onNewToken("tok-1");
            assertEquals(1, tokens.size());
            assertEquals("tok-1", tokens.get(0).getPayload().getValue());
            assertEquals(ChabokFirebaseMessaging.class.getCanonicalName(), tokens.get(0).getServiceName());
            assertEquals("tok-1", PushDeviceUtils.getPreferences(app).getString("deviceToken", null));
            // The backend's installation record gets the token asynchronously, hence the wait.
            await(() -> "tok-1".equals(backend.installation(id).optString("deviceToken")));
            await(() -> FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList("chabok", "sports")));
            Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
            assertFalse(topics.contains("private/alerts") || topics.contains("alerts") || topics.contains("default"));

            // The same token again (case aside) is neither posted nor sent.
            service.onNewToken("TOK-1");
            // The count and the stored token stay those of the first call, in lower case.
            assertEquals(1, tokens.size());
            assertEquals("tok-1", PushDeviceUtils.getPreferences(app).getString("deviceToken", null));
        } finally {
            // Stops the backend even when an assertion fails, so its fixed port is free for later
            // tests.
            backend.stop();
        }
    }
}
