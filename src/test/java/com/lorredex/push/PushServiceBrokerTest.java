/*
 * Drives PushService through intents, alarms and connectivity broadcasts the way Android delivers
 * them, with a local MQTT broker and RestBackend, and checks what reaches the broker and the app.
 * A second Paho client, sender, publishes onto the device's topics and records what the service
 * publishes. A listener collects ChabokMessage and ChabokCommunicateEvent objects from the bus.
 * Each test registers first, which stores the broker address the back end hands out. It then waits
 * with await, which runs the main looper, for the state it checks.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorredex.push.example.AdIdService;
import com.lorredex.push.example.LocalBroker;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import backend.RestBackend;

/** PushService started as Android starts it, against mosquitto on loopback. */
public class PushServiceBrokerTest extends PushTestBase {
    /**
     * Action of the broadcast sent for each received message; its extras are keyed by this action
     * plus "_TOPIC" and "_MSGBODY".
     */
    private static final String MSGRECVD = "com.lorredex.push.client.MSGRECVD";
    private LocalBroker broker;
    private RestBackend backend;
    private ServiceController<PushService> service;
    private MqttClient sender;
    private final List<String[]> seen = new CopyOnWriteArrayList<>(); // {topic, payload, QoS} at the second client
    private final List<Object> bus = new CopyOnWriteArrayList<>(); // what a listener of the client got

    @Before
    public void startServers() throws Exception {
        // The broker starts first because the back end must be given its port.
        broker = new LocalBroker().start();
        // During registration the back end hands the client this broker's loopback address.
        backend = new RestBackend(18480, "127.0.0.1", broker.port());
        // Deadline for retrying start(); past it the last failure is rethrown.
        long end = System.currentTimeMillis() + 30000;
        while (true) { // the back end's port is fixed by the config; wait while another run holds it
            try {
                backend.start();
                break;
            } catch (UncheckedIOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        // Binding the advertising-id intent reaches a local AdIdService, so the advertising-id
        // lookup is answered with "ad-1".
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"),
                new AdIdService("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService", "ad-1", false));
        // The bus calls onEvent by parameter type, so this object collects both message and
        // communicate events into bus, in arrival order.
        client.addListener(new Object() {
            public void onEvent(ChabokMessage m) {
                bus.add(m);
            }

            public void onEvent(ChabokCommunicateEvent e) {
                bus.add(e);
            }
        });
        // The second client connects straight to the broker under its own client id and keeps
        // nothing on disk.
        sender = new MqttClient("tcp://127.0.0.1:" + broker.port(), "sender", new MemoryPersistence());
        sender.connect();
    }

    @After
    public void stopServers() throws Exception {
        if (PushServiceManager.instance != null) PushServiceManager.instance.disconnect(); // no reconnect once the broker goes
        // Only a live client is disconnected; close runs either way.
        if (sender != null && sender.isConnected()) sender.disconnect();
        if (sender != null) sender.close();
        if (broker != null) broker.stop();
        if (backend != null) backend.stop();
    }

    // region helpers

    private void register() throws InterruptedException {
        // Holds the user id on success or the Throwable on failure; null means no answer yet.
        AtomicReference<Object> result = new AtomicReference<>();
        client.register("alice", callback(result));
        await(() -> result.get() != null);
        assertEquals("alice", result.get());
    }

    /** Registers, then START as Android delivers it, until connected and subscribed. */
    private void connect() throws Exception {
        register();
        start("START");
        awaitSubscribed();
    }

    private void awaitSubscribed() throws InterruptedException {
        // A missing subscriptionDirty key counts as dirty, so this waits until the service has
        // written false after subscribing.
        await(() -> connected() && !prefs().getBoolean("subscriptionDirty", true));
    }

    private void start(String action) {
        run(new Intent(app, PushService.class).setAction(action));
    }

    /** Hands an intent to the service, creating it first as Android does. */
    private void run(Intent intent) {
        // One controller per test: later intents go to the same created service, as repeated
        // startService calls would; the command runs with flags 0 and start id 1.
        if (service == null) service = Robolectric.buildService(PushService.class).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Success and failure write the same reference, so callers wait for non-null and then check
     * its type.
     */
    private static <T> Callback<T> callback(AtomicReference<Object> result) {
        return new Callback<T>() {
            public void onSuccess(T value) {
                result.set(value);
            }

            public void onFailure(Throwable t) {
                result.set(t);
            }
        };
    }

    private PushServiceManager manager() {
        return PushServiceManager.getInstance(app);
    }

    /** Connected, and the connect task is done. */
    private boolean connected() {
        // The status alone is not enough: a connect task still running must also have finished.
        return manager().getConnectionStatus() == ConnectionStatus.CONNECTED && !PushServiceManager.connection.isConnecting();
    }

    private SharedPreferences prefs() {
        return PushDeviceUtils.getPreferences(app);
    }

    private String deviceTopic() {
        // The installation's own topic for app example and user alice; the installation id exists
        // only after register.
        return "app/example/user/alice/" + client.getInstallationId();
    }

    private void publish(String topic, String json) throws Exception {
        // QoS 1 and not retained, so later subscriptions do not receive it again.
        sender.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private void listen(String filter) throws Exception {
        // QoS is kept as a string so tests compare it with "0" or "1".
        sender.subscribe(filter, 1, (topic, m) -> seen.add(new String[]{topic, new String(m.getPayload(), StandardCharsets.UTF_8), String.valueOf(m.getQos())}));
    }

    /** The payload the second client got on the topic, waiting for it. */
    private JSONObject seenOn(String topic) throws Exception {
        return new JSONObject(seenMessage(topic)[1]);
    }

    /** {topic, payload, QoS} of the first message the second client got on the topic, waiting for it. */
    private String[] seenMessage(String topic) throws Exception {
        // Waits for a match first, so findFirst below always finds one.
        await(() -> seen.stream().anyMatch(s -> s[0].equals(topic)));
        return seen.stream().filter(s -> s[0].equals(topic)).findFirst().get();
    }

    private static String id() {
        return UUID.randomUUID().toString(); // the message cache is static: ids never repeat across tests
    }

    private <T> List<T> got(Class<T> type) {
        // Keeps arrival order, so indices from pushIds line up with got(PushMessage.class).
        return bus.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private List<String> pushIds() {
        return got(PushMessage.class).stream().map(ChabokMessage::getId).collect(Collectors.toList());
    }

    private void awaitPush(String id) throws InterruptedException {
        await(() -> pushIds().contains(id));
    }

    /** The scheduled alarm whose PendingIntent starts PushService with the action, or null. */
    private ScheduledAlarm alarm(String action) {
        // Alarms without a PendingIntent are skipped; a match needs both the action and
        // PushService as the target component.
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && action.equals(i.getAction()) && new ComponentName(app, PushService.class).equals(i.getComponent())) return a;
        }
        return null;
    }

    /** Fires the alarm as the system does: taken off the schedule, its intent handed to the service. */
    private void fire(ScheduledAlarm alarm) {
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // The cancel above removes the alarm first, so alarm() finding one afterwards means the
        // service set it again.
        run(shadowOf(alarm.operation).getSavedIntent());
    }

    private void setNetwork(boolean connected, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 0 and available true; the detailed and simple states both follow the connected
        // flag.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    // endregion

    // region START / RESTART

    @Test
    public void startSubscribesStoredChannelsInstallationTopicAndDeliveryTopic() throws Exception {
        register();
        // Marking subscriptions dirty makes START subscribe the stored channels; commit writes
        // before the service reads them.
        prefs().edit().putStringSet("topics", new HashSet<>(List.of("public/news", "private/inbox"))).putBoolean("subscriptionDirty", true).commit();
        // The delivery topic is app/example/delivery/alice/ followed by the message id as the last
        // segment.
        client.enableDeliveryTopic(true);
        start("START");
        awaitSubscribed();

        String news = id(), inbox = id(), own = id(), delivered = id();
        publish("app/example/user/public/news", "{\"id\":\"" + news + "\",\"body\":\"n\"}");
        // The private channel arrives on alice's own user topic, while the public one keeps its
        // name under user/public.
        publish("app/example/user/alice/inbox", "{\"id\":\"" + inbox + "\",\"body\":\"i\"}");
        publish(deviceTopic(), "{\"id\":\"" + own + "\",\"body\":\"o\"}");
        publish("app/example/delivery/alice/" + delivered, "{\"status\":\"seen\"}");
        // Three push ids and one delivery must all arrive; their order across topics is not fixed.
        await(() -> pushIds().containsAll(List.of(news, inbox, own)) && !got(DeliveryMessage.class).isEmpty());
        // Both lists share one order, so the index of news picks its message; its channel is the
        // stored name, not the topic.
        assertEquals("public/news", got(PushMessage.class).get(pushIds().indexOf(news)).getChannel());
        DeliveryMessage delivery = got(DeliveryMessage.class).get(0);
        assertEquals(delivered, delivery.getId());
        // The delivery payload is passed on as raw text.
        assertEquals("{\"status\":\"seen\"}", delivery.getPayload());
    }

    // endregion

    // region KEEP_ALIVE, RECONNECT, DISCONNECT, BackgroundTimeExceeded, onDestroy

    @Test
    public void keepAliveAlarmPingsAndIsScheduledAgain() throws Exception {
        connect();
        ScheduledAlarm keepAlive = alarm("KEEP_ALIVE");
        assertNotNull(keepAlive);
        // Keep-alive is set on elapsed-realtime time, waking the device, about 180000 ms after now
        // with 1000 ms slack.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, keepAlive.type);
        assertEquals(180000, keepAlive.triggerAtTime - SystemClock.elapsedRealtime(), 1000); // mobile data default
        fire(keepAlive);
        await(() -> alarm("KEEP_ALIVE") != null); // set again only once the broker answered the ping
        assertTrue(connected());
    }

    @Test
    public void lostConnectionFailsToReconnectSchedulesReconnectAlarmThatConnectsOnceBrokerIsBack() throws Exception {
        connect();
        // Losing the broker makes the reconnect fail and fall back to a RECONNECT alarm.
        broker.stop();
        await(() -> alarm("RECONNECT") != null);
        ScheduledAlarm reconnect = alarm("RECONNECT");
        // Reconnect uses wall-clock time, about 4000 ms ahead with 1500 ms slack, and no
        // keep-alive is left while disconnected.
        assertEquals(AlarmManager.RTC_WAKEUP, reconnect.type);
        assertEquals(4000, reconnect.triggerAtTime - System.currentTimeMillis(), 1500);
        assertNull(alarm("KEEP_ALIVE"));

        // Only firing the alarm reconnects here; connecting sets the keep-alive alarm again.
        broker.start();
        fire(reconnect);
        await(this::connected);
        assertNotNull(alarm("KEEP_ALIVE"));
    }

    @Test
    public void disconnectBackgroundTimeExceededAndServiceEndDisconnect() throws Exception {
        connect();
        start("DISCONNECT");
        // Checked without waiting: DISCONNECT takes effect within the start command.
        assertEquals(ConnectionStatus.DISCONNECTED, manager().getConnectionStatus());
        assertNull(alarm("KEEP_ALIVE"));
        // Each way the service can be told to stop; destroy comes last because run() keeps using
        // this controller after it.
        List<Runnable> stops = List.of(() -> start("BackgroundTimeExceeded"), () -> service.get().onLowMemory(),
                () -> service.get().onTaskRemoved(new Intent()), () -> service.destroy());
        for (Runnable stop : stops) {
            // Every round reconnects first, so each stop is seen cutting a live connection.
            start("START");
            await(this::connected);
            assertNotNull(alarm("KEEP_ALIVE"));
            stop.run();
            assertEquals(ConnectionStatus.DISCONNECTED, manager().getConnectionStatus());
            assertNull(alarm("KEEP_ALIVE")); // and its Wi-Fi lock released
        }
    }

    // endregion

    // region connectivity changes

    @Test
    public void connectivityLossCancelsReconnectAndItsReturnReconnects() throws Exception {
        register();
        // The broker is down before START, so the first connect fails and a RECONNECT alarm is
        // set.
        broker.stop();
        start("START");
        await(() -> alarm("RECONNECT") != null);

        // Losing the network cancels the pending RECONNECT alarm instead of letting it retry.
        setNetwork(false, ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> alarm("RECONNECT") == null);

        broker.start();
        // The network returning on Wi-Fi, with the broker up, connects without any alarm being
        // fired.
        setNetwork(true, ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(this::connected);
    }

    // endregion

    // region a message on the device's topic

    @Test
    public void messageOnDeviceTopicIsNotifiedBroadcastAndDelivered() throws Exception {
        connect();
        // notify true asks for a system notification besides the bus message and the broadcast.
        String id = id(), body = "{\"id\":\"" + id + "\",\"body\":\"Hello\",\"notify\":true}";
        publish(deviceTopic(), body);
        awaitPush(id);
        assertEquals("Hello", got(PushMessage.class).get(0).getBody());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, with the body as its text.
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("Hello", String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text")));
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream().filter(i -> MSGRECVD.equals(i.getAction())).findFirst().get();
        // The broadcast's topic drops the app/example/user/ prefix; the body extra is the exact
        // payload sent.
        assertEquals("alice/" + client.getInstallationId(), broadcast.getStringExtra(MSGRECVD + "_TOPIC"));
        assertEquals(body, broadcast.getStringExtra(MSGRECVD + "_MSGBODY"));
    }

    @Test
    public void duplicateAndExpiredMessagesAreDropped() throws Exception {
        connect();
        String first = id(), expired = id(), last = id();
        publish(deviceTopic(), "{\"id\":\"" + first + "\",\"body\":\"a\"}");
        // The same id again, with a new body, must be dropped.
        publish(deviceTopic(), "{\"id\":\"" + first + "\",\"body\":\"again\"}");
        // An expireAt one second in the past drops this one.
        publish(deviceTopic(), "{\"id\":\"" + expired + "\",\"body\":\"b\",\"expireAt\":" + (System.currentTimeMillis() - 1000) + "}");
        publish(deviceTopic(), "{\"id\":\"" + last + "\",\"body\":\"c\"}");
        // Messages from one sender on one topic arrive in order, so once last is here the others
        // were handled.
        awaitPush(last);
        assertEquals(List.of(first, last), pushIds());
        // Dropped messages are not broadcast either.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> MSGRECVD.equals(i.getAction())).count());
    }

    @Test
    public void inAppMessageOnFreshStartWaitsForNextInitialize() throws Exception {
        connect();
        // A fresh start holds in-app messages back.
        assertTrue(client.isFreshStart());
        String id = id();
        publish(deviceTopic(), "{\"id\":\"" + id + "\",\"body\":\"promo\",\"inApp\":true}");
        // The held message waits in pendingInAppMsgs instead of reaching the bus.
        await(() -> !prefs().getStringSet("pendingInAppMsgs", Collections.emptySet()).isEmpty());
        assertTrue(pushIds().isEmpty());

        // initialize delivers held messages and empties the set.
        manager().initialize();
        awaitPush(id);
        assertEquals("promo", got(PushMessage.class).get(0).getBody());
        assertTrue(prefs().getStringSet("pendingInAppMsgs", null).isEmpty());
    }

    // endregion

    // region push commands

    @Test
    public void echoCommandPublishesBack() throws Exception {
        connect();
        listen("app/example/publish/#");
        // A command travels in data.chabokCmd; "echo bob hi" publishes body "hi" to bob's default
        // channel.
        publish(deviceTopic(), "{\"id\":\"" + id() + "\",\"data\":{\"chabokCmd\":\"echo bob hi\"}}");
        assertEquals("hi", seenOn("app/example/publish/bob/default").getString("body"));
        assertTrue(got(PushMessage.class).isEmpty()); // a command is not a message for the app
    }

    @Test
    public void keepAliveCommandsSetTheNextConnectsIntervalAndZeroClearsIt() throws Exception {
        connect();
        publish(deviceTopic(), "{\"id\":\"" + id() + "\",\"data\":{\"chabokCmd\":\"set-ka-data 90\"}}");
        publish(deviceTopic(), "{\"id\":\"" + id() + "\",\"data\":{\"chabokCmd\":\"set-ka-wifi 120\"}}");
        // Keep-alive values are stored in seconds under ka-data and ka-wifi and apply at the next
        // connect.
        await(() -> prefs().getInt("ka-data", 0) == 90 && prefs().getInt("ka-wifi", 0) == 120);

        // RESTART reconnects on mobile data, now with a 90000 ms keep-alive.
        start("RESTART");
        await(this::connected);
        assertEquals(90000, alarm("KEEP_ALIVE").triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        // On Wi-Fi the ka-wifi value applies: 120 s gives 120000 ms.
        setNetwork(true, ConnectivityManager.TYPE_WIFI);
        start("RESTART");
        await(this::connected);
        assertEquals(120000, alarm("KEEP_ALIVE").triggerAtTime - SystemClock.elapsedRealtime(), 1000);

        // A value of 0 removes the stored key instead of storing zero.
        publish(deviceTopic(), "{\"id\":\"" + id() + "\",\"data\":{\"chabokCmd\":\"set-ka-data 0\"}}");
        publish(deviceTopic(), "{\"id\":\"" + id() + "\",\"data\":{\"chabokCmd\":\"set-ka-wifi 0\"}}");
        await(() -> !prefs().contains("ka-data") && !prefs().contains("ka-wifi"));
    }

    // endregion

    // region publish

    @Test
    public void publishReachesBrokerAndDeliveryComesBackAsPublishDelivered() throws Exception {
        connect();
        listen("app/example/publish/#");
        PushMessage message = new PushMessage();
        message.setId(id());
        message.setChannel("chat");
        message.setBody("hi");
        AtomicReference<Object> result = new AtomicReference<>();
        // Publishing to channel chat goes to app/example/publish/public/chat.
        manager().publish(message, callback(result));

        String[] got = seenMessage("app/example/publish/public/chat");
        assertEquals("hi", new JSONObject(got[1]).getString("body"));
        assertEquals("0", got[2]); // publish() is not reliable
        // The callback answers true, and a PublishDelivered event carries the message id, which
        // DeliveredEvents then reports as delivered.
        await(() -> result.get() != null && !got(ChabokCommunicateEvent.class).isEmpty());
        assertEquals(Boolean.TRUE, result.get());
        ChabokCommunicateEvent event = got(ChabokCommunicateEvent.class).get(0);
        assertEquals(ChabokCommunicateStatus.PublishDelivered, event.status);
        assertEquals(message.getId(), event.data.getString("id"));
        assertTrue(DeliveredEvents.isDelivered(message.getId()));
    }

    @Test
    public void failedReliablePublishIsRetriedThenStoredOfflineAndOfflineStoreIsRepublishedOnNextConnect() throws Exception {
        connect();
        PushMessage message = new PushMessage();
        message.setId(id());
        // The MQTT wildcard '#' is not allowed in a topic a client publishes to, so every publish
        // to this channel fails.
        message.setChannel("bad#");
        AtomicReference<Object> result = new AtomicReference<>();
        manager().publish(message, callback(result)); // not reliable: failed once, not tried again
        await(() -> result.get() != null);
        assertTrue(result.get() instanceof Throwable);
        // Start of the reliable attempt, for timing its retries.
        long sent = System.currentTimeMillis();
        client.track("bad#", null); // reliable
        // Once its retries fail, the tracked event is stored in offlineCache.
        await(() -> !prefs().getStringSet("offlineCache", Collections.emptySet()).isEmpty());
        assertTrue(System.currentTimeMillis() - sent >= 2900); // two more tries, one then two seconds later
        Set<String> offline = prefs().getStringSet("offlineCache", null);
        assertEquals(1, offline.size());
        String stored = offline.iterator().next();
        // Each offline entry starts with its topic, here the track topic for event bad# and this
        // installation, followed by "_:_".
        assertTrue(stored, stored.startsWith("app/example/track/bad#/" + client.getInstallationId() + "_:_"));

        listen("app/example/publish/#");
        String held = id();
        // A message stored directly with QoS 1, not retained, to be sent on the next connect.
        manager().storeOfflineMessage("app/example/publish/public/held", Payload.create("{\"id\":\"" + held + "\"}"), 1, false);
        start("RESTART");
        // RESTART republishes the held message, after which the whole cache is empty.
        assertEquals(held, seenOn("app/example/publish/public/held").getString("id"));
        assertTrue(prefs().getStringSet("offlineCache", null).isEmpty());
    }

    // endregion

    // region channels, events, tracking

    @Test
    public void subscribeBeforeConnectAndUnsubscribeChannel() throws Exception {
        register();
        AtomicReference<Object> subscribed = new AtomicReference<>();
        // Subscribing before START stores the channel; the callback answers with the string
        // "true".
        client.subscribe("public/sport", callback(subscribed));
        start("START");
        awaitSubscribed();
        // The public channel is also subscribed through Firebase Messaging under its bare name,
        // without "public/".
        await(() -> "true".equals(subscribed.get()) && FirebaseMessaging.getInstance().getSubscribedTopics().contains("sport"));
        assertEquals(Set.of("public/sport"), prefs().getStringSet("topics", null));
        String goal = id();
        publish("app/example/user/public/sport", "{\"id\":\"" + goal + "\",\"body\":\"goal\"}");
        awaitPush(goal);

        AtomicReference<Object> unsubscribed = new AtomicReference<>();
        client.unsubscribe("public/sport", callback(unsubscribed));
        // Unsubscribe answers Boolean.TRUE, unlike subscribe's string, and drops both the Firebase
        // topic and the stored channel.
        await(() -> Boolean.TRUE.equals(unsubscribed.get()) && !FirebaseMessaging.getInstance().getSubscribedTopics().contains("sport"));
        assertTrue(prefs().getStringSet("topics", null).isEmpty());
        String late = id(), marker = id();
        publish("app/example/user/public/sport", "{\"id\":\"" + late + "\",\"body\":\"late\"}");
        // A marker on the device topic, published afterwards, gives the late message time to
        // arrive had it still been subscribed.
        publish(deviceTopic(), "{\"id\":\"" + marker + "\",\"body\":\"m\"}");
        awaitPush(marker);
        assertFalse(pushIds().contains(late));
    }

    @Test
    public void subscribedEventArrivesUntilUnsubscribed() throws Exception {
        connect();
        AtomicReference<Object> result = new AtomicReference<>();
        // Subscribes to event type score with any name; the callback answers "true".
        client.subscribeEvent("score", "#", callback(result));
        await(() -> "true".equals(result.get()));
        String payload = "{\"id\":\"" + id() + "\",\"goals\":2}";
        publish("app/example/event/score/other-device", payload);
        await(() -> !got(EventMessage.class).isEmpty());
        EventMessage event = got(EventMessage.class).get(0);
        // The event type and name come from the topic after event/, and the payload stays raw.
        assertEquals("score", event.getEventType());
        assertEquals("other-device", event.getEventName());
        assertEquals(payload, event.getPayload());

        // Cleared so the wait below sees the unsubscribe answer, not the subscribe one.
        result.set(null);
        client.unsubscribeEvent("score", "#", callback(result));
        await(() -> "true".equals(result.get()));
        String marker = id();
        // After unsubscribing this event must not reach the bus; the marker shows later messages
        // were handled.
        publish("app/example/event/score/other-device", "{\"id\":\"" + id() + "\",\"goals\":3}");
        publish(deviceTopic(), "{\"id\":\"" + marker + "\",\"body\":\"m\"}");
        awaitPush(marker);
        assertEquals(1, got(EventMessage.class).size());
    }

    @Test
    public void trackWhileOfflineGoesOnTheBusAndIsSentOverTheBrokerOnConnect() throws Exception {
        register();
        listen("app/example/track/#");
        ChabokEvent purchase = new ChabokEvent(12.5, "USD");
        purchase.setData(new JSONObject().put("sku", "a1"));
        // Tracked before START, so the event goes on the bus as not connected.
        client.track("purchase", purchase);

        ChabokCommunicateEvent offline = got(ChabokCommunicateEvent.class).get(0);
        assertEquals(ChabokCommunicateStatus.NotConnectedToPushTrackEvent, offline.status);
        // The offline event's data has type 2 and the event under data, with its name and revenue.
        assertEquals(2, offline.data.getInt("type"));
        assertEquals("purchase", offline.data.getJSONObject("data").getString("eventName"));
        assertEquals(12.5, offline.data.getJSONObject("data").getDouble("revenue"), 0);

        // Connecting sends the held track event to the track topic for purchase and this
        // installation.
        start("START");
        String[] got = seenMessage("app/example/track/purchase/" + client.getInstallationId());
        assertEquals("1", got[2]); // tracking is reliable
        JSONObject sent = new JSONObject(got[1]);
        assertEquals(12.5, sent.getDouble("revenue"), 0);
        assertEquals("USD", sent.getString("currency"));
        assertEquals("a1", sent.getJSONObject("data").getString("sku"));
        // The id given while offline is the one sent, so the two can be matched.
        assertEquals(offline.data.getJSONObject("data").getString("id"), sent.getString("id"));
    }

    // endregion
}
