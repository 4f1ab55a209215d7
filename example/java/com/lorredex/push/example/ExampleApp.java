package com.lorredex.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.ChabokFirebaseMessaging;
import com.lorredex.push.PushService;

import com.google.firebase.messaging.RemoteMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.RestBackend;

/**
 * The example run: Robolectric is the host that runs the example app. It starts the broker and
 * the back-end stand-in, opens the app's activity, registers two users in turn, receives two
 * messages on a channel, shows two FCM notifications and taps them, then registers once more with the back end stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Created from the first PushService intent and reused afterwards, so every later start
     * command reaches the same service instance, as it would on a device.
     */
    private ServiceController<PushService> service;

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LocalBroker broker = new LocalBroker().start();
        // The back end is given the broker's port along with its own address, so everything stays
        // on loopback.
        RestBackend backend = new RestBackend(18480, "127.0.0.1", broker.port());
        backend.start();
        Application app = RuntimeEnvironment.getApplication();
        String action = "com.google.android.gms.ads.identifier.service.START";
        // Binding the advertising-id intent now reaches AdIdService, so the client's ad-id lookup
        // takes its first branch and reads "example-ad-id". The descriptor must match the token
        // the client's proxy writes.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"),
                new AdIdService("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService", "example-ad-id", false));

        // setup() runs the create, start and resume steps. onCreate calls init, and the start step
        // is counted by the client's lifecycle callbacks, so the client reports the app as in the
        // foreground.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        AdpPushClient client = AdpPushClient.get();

        register(client, "alice");
        System.out.println("[app] installation " + client.getInstallationId() + " on the back end: " + backend.installation(client.getInstallationId()));
        // Registration asks to start PushService, and Robolectric only records that request.
        // host() delivers it and keeps going until the service reports CONNECTED.
        host(app, () -> PushServiceConnected());

        AtomicReference<String> subscribed = new AtomicReference<>();
        client.subscribe("public/news", callback(subscribed));
        // Waits until the subscribe callback has answered, with either success or failure.
        host(app, () -> subscribed.get() != null);
        MqttClient sender = new MqttClient("tcp://127.0.0.1:" + broker.port(), "example-sender", null);
        sender.connect();
        // The sender publishes on app/<appId>/user/<channel>, using the app id that registration
        // stored, so the client's subscription to "public/news" receives it.
        String topic = "app/" + client.getAppId() + "/user/public/news";
        for (int i = 1; i <= 2; i++) {
            String body = "{\"id\":\"news-" + i + "\",\"body\":\"Headline " + i + "\",\"notify\":true}";
            // QoS 1 and not retained, so only a subscriber that is already connected gets the two
            // messages.
            sender.publish(topic, body.getBytes("UTF-8"), 1, false);
            System.out.println("[sender] published on " + topic + ": " + body);
        }
        sender.disconnect();
        sender.close();
        Thread.sleep(1000);
        // The condition is never true, so this runs the full ten seconds, giving the service time
        // to deliver the messages and post their notifications.
        host(app, () -> false);

        showFcmMessagesAndTap(app);

        // Bob follows Alice on the same installation. Because a different user is registering
        // after an earlier registration, the client marks this one as a restart.
        register(client, "bob");
        host(app, () -> PushServiceConnected());

        backend.stop();
        // The back end is down, so Carol's registration should end in onFailure, or print null if
        // no answer comes within fifteen seconds.
        register(client, "carol");
        broker.stop();
    }

    /** Two FCM messages as the system hands them to the app's messaging service, then a tap on each. */
    private void showFcmMessagesAndTap(Application app) throws Exception {
        // The messaging service is created directly, and onMessageReceived is called as the system
        // would call it for incoming FCM data.
        ChabokFirebaseMessaging fcm = Robolectric.buildService(ChabokFirebaseMessaging.class).create().get();
        fcm.onMessageReceived(new RemoteMessage("fcm", Map.of("title", "Hello", "message", "A plain message",
                "messageId", "fcm-1", "collapse_key", "public/news")));
        fcm.onMessageReceived(new RemoteMessage("fcm", Map.of("title", "Sale", "message", "Half price",
                "messageId", "fcm-2", "collapse_key", "public/offers", "color", "#FF0000", "template", "{\"type\":1}",
                "actions", "[{\"id\":\"buy\",\"title\":\"Buy\",\"url\":\"example.com/buy\"}]")));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(manager).size() < 4 && System.currentTimeMillis() < end) idle();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " on channel " + n.getChannelId()
                    + ", colour " + Integer.toHexString(n.color) + ", actions " + (n.actions == null ? 0 : n.actions.length)
                    + (n.bigContentView != null ? ", custom views" : ""));
            if (n.actions != null) {
                // Taps the first action of any notification that has actions. Only the
                // notification titled "Hello" has its body tapped. getNextStartedActivity removes
                // and returns the activity the tap started.
                n.actions[0].actionIntent.send();
                idle();
                System.out.println("[tap] action " + n.actions[0].title + " opens " + shadowOf(app).getNextStartedActivity());
            } else if ("Hello".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
                idle();
                System.out.println("[tap] opens " + shadowOf(app).getNextStartedActivity());
            }
        }
    }

    private static boolean PushServiceConnected() {
        // String.valueOf makes this work whether the status is an enum, a string or null. A null
        // status becomes "null" and never matches.
        return AdpPushClient.get() != null && "CONNECTED".equals(String.valueOf(com.lorredex.push.PushServiceManager.getInstance(RuntimeEnvironment.getApplication()).getConnectionStatus()));
    }

    private void register(AdpPushClient client, String user) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        System.out.println("[app] register " + user);
        client.register(user, callback(result));
        // Waits up to fifteen seconds for the callback. If none comes, the printed result is null.
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) idle();
        System.out.println("[app] register " + user + ": " + result.get() + ", installation " + client.getInstallationId());
    }

    /**
     * Success and failure both write to the same reference, so a caller only polls for non-null. T
     * is left open so one helper serves both register and subscribe.
     */
    private static <T> Callback<T> callback(AtomicReference<String> result) {
        return new Callback<T>() {
            @Override
            public void onSuccess(T value) {
                result.set("onSuccess(" + value + ")");
            }

            @Override
            public void onFailure(Throwable t) {
                result.set("onFailure(" + t + ")");
            }
        };
    }

    /** Plays the host: hands each intent started for PushService to the service. */
    private void host(Application app, BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            Intent intent;
            // Drains every recorded service start. Intents for other services are removed and
            // dropped.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!new ComponentName(app, PushService.class).equals(intent.getComponent())) continue;
                System.out.println("[host] PushService " + intent.getAction());
                if (service == null) service = Robolectric.buildService(PushService.class, intent).create();
                // Every command is delivered with flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
            idle();
        } while (!until.getAsBoolean() && System.currentTimeMillis() < end);
        System.out.println("[host] PushService connection: " + com.lorredex.push.PushServiceManager.getInstance(app).getConnectionStatus());
    }

    private static void idle() throws InterruptedException {
        // Runs the main-looper tasks queued so far, then sleeps so the registration worker and the
        // MQTT threads can make progress.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
