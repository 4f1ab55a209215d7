/*
 * Runs a single MQTT push connection for the app and routes its traffic on Android. getInstance
 * builds one manager and loads its settings; initialize then registers network and screen
 * receivers, restores the duplicate-id cache and creates the shared static MqttConnection, so it
 * must run before any connect, alarm or subscribe call. Connects run in ConnectTask on the
 * AsyncTask thread pool, which connects, reports CONNECTED to the state machine, subscribes and
 * republishes queued messages. Keep-alive pings and reconnects are driven by AlarmManager intents
 * to PushService, with the reconnect delay doubling each time. Incoming messages are parsed by
 * topic shape, deduplicated by id and then broadcast, while publishes made while offline wait for
 * the next CONNECTED status.
 */
package com.lorredex.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.events.StateMachine;
import mqtt.client.core.internal.api.BrokerClient;

public class PushServiceManager {
    /** The listener that NetworkConnectionIntentReceiver hands each connectivity change to. */
    public interface ConnectivityHandler extends ConnectivityListener {
        void onConnectivityChanged(Context context, Intent intent);
    }

    /**
     * Each instance performs one connect attempt. Callers create it and then call
     * executeOnExecutor with THREAD_POOL_EXECUTOR, so it does not queue behind other AsyncTasks.
     */
    public class ConnectTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Runs on the calling thread before the task is executed, so the connecting flag is
         * already set when startConnection and reconnect next check isConnecting.
         */
        public ConnectTask() {
            MqttConnection conn = PushServiceManager.connection;
            if (conn != null) {
                if (!conn.connecting) {
                    PushServiceManager.this.stateMachine.dispatch(ConnectionStatus.CONNECTING);
                    PushServiceManager.connection.setConnecting(true);
                    return;
                }
                ChabokLogger.warn(TAG, "Connection already in connecting state...");
                return;
            }
            ChabokLogger.warn(TAG, "No this.connection to use for connecting...");
        }

        /**
         * Settings are reloaded on every attempt, so changed host, port or credentials take effect
         * at the next connect. On success the steps run in a fixed order: connect, report
         * CONNECTED, subscribe, then republish. subscribeAll checks isConnected, so it must come
         * after connect, and listeners waiting for CONNECTED only fire after that dispatch.
         */
        protected Integer doInBackground(Integer... params) {
            ChabokLogger.info(TAG, "Trying to connect in background...");
            try {
                PushServiceManager.this.loadSettings();
                PushServiceManager.connection.connect();
                ChabokLogger.info(TAG, "Connected to Example Push " + PushServiceManager.this.getClientId());
                PushServiceManager.this.stateMachine.dispatch(ConnectionStatus.CONNECTED);
                PushServiceManager.this.subscribeAll();
                PushServiceManager.this.republishOfflineMessages();
            } catch (Exception e) {
                ChabokLogger.info(TAG, "Connect Exception: " + e.toString());
                // Failures are classified by matching text in the exception's toString, so a cause
                // is only recognised if its name or message appears in that string.
                if (e.toString().contains("SocketTimeoutException")) {
                    ChabokLogger.info(TAG, "Send timeout event to State Machine: " + e.getMessage());
                    PushServiceManager.this.stateMachine.dispatch(ChabokCommunicateStatus.SOCKET_TIMEOUT);
                } else if (e.toString().contains("ECONNREFUSED")) {
                    ChabokLogger.debug(TAG, "Connection refused: " + e.toString());
                    PushServiceManager.this.stateMachine.dispatch(ChabokCommunicateStatus.CONNECTION_REFUSED);
                } else {
                    PushServiceManager.this.stateMachine.dispatch(ChabokCommunicateStatus.CONNECTION_ERROR);
                }
                // An IllegalStateException comes from getClientId when an id is missing; retrying
                // would fail the same way, so no reconnect alarm is set for it.
                if (PushServiceManager.this.isNetworkAvailable() && !(e instanceof IllegalStateException)) {
                    PushServiceManager.this.scheduleReconnect();
                }
            }
            // Clears the flag after both success and failure, so later startConnection or
            // reconnect calls are no longer blocked.
            PushServiceManager.connection.setConnecting(false);
            return 0;
        }
    }

    /**
     * Sends one ping and, if it succeeds, schedules the next alarm. A failed ping is only logged,
     * so the next keep-alive then depends on another scheduleKeepAlive call, such as a new
     * connect, an arriving message or a completed delivery.
     */
    public class KeepAliveTask extends AsyncTask<Integer, Void, Integer> {
        protected Integer doInBackground(Integer... params) {
            if (PushServiceManager.connection.client == null) {
                ChabokLogger.error(TAG, "No client connection to send keep alive");
            } else {
                try {
                    ChabokLogger.info(TAG, "sending keepalive in background");
                    PushServiceManager.connection.client.ping();
                    ChabokLogger.info(TAG, "sent keepalive!");
                    PushServiceManager.this.scheduleKeepAlive();
                } catch (Exception e) {
                    ChabokLogger.logException(TAG, e.getMessage(), e);
                }
            }
            return 0;
        }
    }

    /**
     * Owns the broker client and receives its callbacks. The flag and the client are read by the
     * outer class's status and subscribe methods through the static connection field.
     */
    public class MqttConnection implements MqttCallback {
        private boolean connecting;
        private BrokerClient client;

        /**
         * Builds a client without a callback. connect always replaces it with a new one that has
         * the callback set. If building fails, for example because getClientId throws on a missing
         * id, the error is logged and client stays null.
         */
        public MqttConnection() {
            try {
                NetworkUtils.isMobileData(PushServiceManager.this.context);
                ChabokLogger.debug(TAG, "Initializing new client");
                this.client = new BrokerClient(PushServiceManager.this.getBrokerUri(), PushServiceManager.this.getClientId().getValue(), null);
            } catch (Exception e) {
                ChabokLogger.info(TAG, "Connection initialization error: " + e.toString());
            }
        }

        public boolean isConnecting() {
            return this.connecting;
        }

        public void setConnecting(boolean conn) {
            this.connecting = conn;
        }

        public boolean isConnected() {
            if (this.client == null) {
                return false;
            }
            return this.client.isConnected();
        }

        /**
         * Waits up to 5000 ms for a graceful disconnect and reports DISCONNECTED only if the
         * client was connected. close is still attempted when the disconnect throws, so the
         * client's resources are released either way. The field is not cleared afterwards.
         */
        public void disconnect() {
            if (this.client == null) {
                ChabokLogger.debug(TAG, "No existing client to disconnect!");
                return;
            }
            if (this.client.isConnected()) {
                try {
                    ChabokLogger.debug(TAG, "Closing old connection first");
                    this.client.disconnect(5000L);
                    PushServiceManager.this.stateMachine.dispatch(ConnectionStatus.DISCONNECTED);
                    ChabokLogger.debug(TAG, "Disconnected");
                } catch (Exception e) {
                    ChabokLogger.logException(TAG, "Disconnect error ", e);
                }
            }
            try {
                this.client.close();
                ChabokLogger.debug(TAG, "Closed");
            } catch (Exception e2) {
                ChabokLogger.logException(TAG, "Close error ", e2);
            }
        }

        /**
         * Any throw from here propagates to ConnectTask, which classifies it and may schedule a
         * retry.
         */
        public void connect() throws Exception {
            ChabokLogger.debug(TAG, "Connection.Connect()");
            // Cancels pending alarms so that a stale keep-alive or reconnect cannot fire in the
            // middle of this attempt.
            PushServiceManager.this.cancelKeepAlive();
            PushServiceManager.this.cancelReconnect();
            if (this.client != null) {
                ChabokLogger.warn(TAG, "We already have an initialized client " + this.client.isConnected());
                disconnect();
            }
            this.client = new BrokerClient(PushServiceManager.this.getBrokerUri(), PushServiceManager.this.getClientId().getValue(), null);
            this.client.setCallback(this);
            MqttConnectOptions conOpt = new MqttConnectOptions();
            // Paho's version value 4 selects MQTT 3.1.1.
            conOpt.setMqttVersion(4);
            conOpt.setUserName(PushServiceManager.this.username);
            conOpt.setPassword(PushServiceManager.this.password.toCharArray());
            // A persistent session lets the broker keep subscriptions and queued QoS 1 messages
            // for this client id across reconnects.
            conOpt.setCleanSession(false);
            // In seconds: 180 on mobile data and 300 otherwise, unless overridden by the ka-data
            // or ka-wifi preferences.
            conOpt.setKeepAliveInterval(PushServiceManager.this.getKeepAliveInterval());
            conOpt.setConnectionTimeout(30);
            ChabokLogger.debug(TAG, "New broker client connecting...");
            this.client.connect(conOpt);
            PushServiceManager.this.scheduleKeepAlive();
            // Resets the backoff after a successful connect, so the next scheduleReconnect waits
            // 4000 ms.
            PushServiceManager.this.reconnectDelay = 2000;
        }

        /**
         * Reconnects right away only when the network is up, the screen is on and disconnect() has
         * not set cleanUp, so a deliberate shutdown does not start a new connection.
         */
        public void connectionLost(Throwable cause) {
            ChabokLogger.error(TAG, "connection lost(ScreenOn=" + PushServiceManager.isScreenOn() + ", isCleanUp=" + PushServiceManager.this.cleanUp + "): " + cause);
            this.connecting = false;
            PushServiceManager.this.stateMachine.dispatch(ConnectionStatus.DISCONNECTED);
            PushServiceManager.this.cancelKeepAlive();
            if (PushServiceManager.this.isNetworkAvailable() && PushServiceManager.isScreenOn() && !PushServiceManager.this.cleanUp) {
                PushServiceManager.this.reconnect();
            }
        }

        /**
         * Decodes the payload bytes with the platform default charset. Traffic on the link pushes
         * the next keep-alive ping out by a full interval.
         */
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Payload topicPayload = Payload.create(topic);
            Payload messagePayload = Payload.create(new String(message.getPayload()));
            ChabokLogger.info(TAG, "Got message on " + topicPayload + ": " + messagePayload + " length=" + message.getPayload().length);
            PushServiceManager.this.scheduleKeepAlive();
            PushServiceManager.this.handleMessage(topicPayload, messagePayload);
        }

        /**
         * A confirmed delivery also counts as traffic and restarts the keep-alive timer, then
         * reports the delivered payload to the state machine.
         */
        public void deliveryComplete(IMqttDeliveryToken token) {
            PushServiceManager.this.scheduleKeepAlive();
            ChabokLogger.info(TAG, "Publish delivered to server on topic " + Arrays.toString(token.getTopics()) + ": " + token.getMessageId());
            PushServiceManager.this.onPublishDelivered(token);
        }
    }

    public class ServiceBinder<S> extends Binder {
        public ServiceBinder(S service) {
            new WeakReference<>(service);
        }
    }

    /**
     * Log tag used by every log call in this class and its inner classes.
     */
    private static final String TAG = "com.lorredex.push.CVA";
    /**
     * Set once by getInstance and shared process-wide.
     */
    public static PushServiceManager instance;
    /**
     * A single thread runs the delayed work: the 1 s resubscribe after a device id change and the
     * retryRequest backoff.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts as true so that the first connect is not blocked before any screen broadcast arrives.
     * After that, only the screen receiver registered in initialize changes it.
     */
    private static boolean screenOn = true;
    /**
     * Static, so one MqttConnection serves the whole process. initialize creates it only when it
     * is null.
     */
    static MqttConnection connection;
    /**
     * Ids of messages already handled, restored from the dataCache preference in initialize and
     * written back by cacheMessage.
     */
    private static Collection<String> messageCache = new RingBuffer<>(200);
    Context context;
    private String host;
    private String port;
    private String password;
    private ServiceBinder<PushServiceManager> binder;
    private String username;
    private boolean useSecure;
    private AlarmManager alarmManager;
    private BroadcastReceiver screenReceiver;
    private NetworkConnectionIntentReceiver networkReceiver;
    private StateMachine stateMachine = StateMachine.create();
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    private String installationId;
    private String appId;
    private Payload userId;
    /**
     * Current reconnect backoff in milliseconds. scheduleReconnect doubles it and connect resets
     * it to 2000.
     */
    private long reconnectDelay;
    /**
     * In-app messages held back on a fresh start, persisted under pendingInAppMsgs and replayed by
     * the next initialize.
     */
    private Collection<String> pendingInAppMessages = new RingBuffer<>(400);
    /**
     * True after disconnect(), and used by connectionLost to suppress automatic reconnects.
     * initialize and resetState clear it.
     */
    private boolean cleanUp = false;

    /**
     * Private, so instances only come from getInstance. resetState loads settings at once so
     * fields such as userId are set before first use.
     */
    private PushServiceManager(Context context) {
        this.context = context;
        this.reconnectDelay = 2000;
        resetState();
        ChabokLogger.debug(TAG, "Creating PushServiceManager for " + this.userId);
    }

    static boolean isScreenOn() {
        return screenOn;
    }

    /**
     * Returns seconds. A stored value of 0 or a missing value means use the default. The int is
     * narrowed to short, so a stored value above 32767 wraps; for example 40000 becomes -25536.
     * Values set through push commands are parsed with Short.parseShort and so stay in range.
     */
    private short getKeepAliveInterval() {
        short interval;
        if (NetworkUtils.isMobileData(this.context)) {
            interval = (short) PushDeviceUtils.getPreferences(this.context).getInt("ka-data", 0);
            if (interval == 0) {
                interval = 180;
            }
        } else {
            interval = (short) PushDeviceUtils.getPreferences(this.context).getInt("ka-wifi", 0);
            if (interval == 0) {
                interval = 300;
            }
        }
        return interval;
    }

    /**
     * Static so that other classes can check whether a message id has already been handled without
     * holding an instance.
     */
    static boolean isCached(String id) {
        return messageCache.contains(id);
    }

    /**
     * The order of steps matters. alarmManager must be assigned before cancelKeepAlive and
     * cancelReconnect, which call its cancel. The network receiver is created only when the field
     * is null, which disconnect() ensures so that a later initialize builds a fresh one.
     */
    void initialize() {
        this.cleanUp = false;
        loadSettings();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        cancelKeepAlive();
        cancelReconnect();
        // Restores ids persisted by cacheMessage, so messages seen before a process restart are
        // still treated as duplicates.
        Set<String> cachedIds = PushDeviceUtils.getPreferences(this.context).getStringSet("dataCache", null);
        if (cachedIds != null) {
            messageCache.addAll(cachedIds);
        }
        this.stateMachine.addListener(this);
        this.binder = new ServiceBinder<>(this);
        if (this.networkReceiver == null) {
            this.networkReceiver = new NetworkConnectionIntentReceiver(this.context, new ConnectivityHandler() {
                public void onConnectivityChanged(Context context, Intent intent) {
                    // Holds the same class lock as getConnectionStatus and the subscribe methods,
                    // so a connectivity change is handled without interleaving with those checks.
                    synchronized (PushServiceManager.class) {
                        if (PushServiceManager.this.isNetworkAvailable()) {
                            ChabokLogger.info(TAG, "Network available");
                            if (PushServiceManager.screenOn) {
                                PushServiceManager.this.reconnect();
                            } else {
                                ChabokLogger.info(TAG, "Ignore reconnects when screen is off");
                            }
                        } else {
                            ChabokLogger.info(TAG, "Network un-available");
                            PushServiceManager.this.cancelReconnect();
                        }
                    }
                }
            });
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.screenReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    ChabokLogger.info(TAG, "Screen Off");
                    PushServiceManager.screenOn = false;
                    // Turning the screen off cancels any pending reconnect alarm, and
                    // connectionLost will not reconnect while screenOn is false.
                    PushServiceManager.this.cancelReconnect();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    ChabokLogger.info(TAG, "Screen On");
                    PushServiceManager.screenOn = true;
                }
            }
        };
        Context context = this.context;
        if (context != null) {
            try {
                // Registering on the application context ties the receiver to the process rather
                // than to a component. If that throws, registration falls back to the stored
                // context.
                context.getApplicationContext().registerReceiver(this.screenReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    this.context.registerReceiver(this.screenReceiver, filter);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (connection == null) {
            connection = new MqttConnection();
        } else {
            ChabokLogger.warn(TAG, "Already have a connection? Is this service being created twice?");
        }
        // Replays in-app messages that handleMessage deferred on a fresh start, then clears both
        // the in-memory buffer and the preference. Each entry is split on the separator added by
        // addPendingInAppMessage, and only the first two parts are used. An entry without the
        // separator throws and is skipped.
        Set<String> set = PushDeviceUtils.getPreferences(this.context).getStringSet("pendingInAppMsgs", null);
        if (set != null) {
            ChabokLogger.info(TAG, "Delivering in-app messages: " + set.size());
            for (String entry : set) {
                try {
                    String[] parts = entry.split("_BAHDRPA_");
                    dispatchMessage(parseMessage(parts[0], parts[1]), parts[1]);
                } catch (Exception e3) {
                    ChabokLogger.logException(TAG, "Error delivering in-app message ", e3);
                }
            }
            this.pendingInAppMessages = new RingBuffer<>(400);
            PushDeviceUtils.getPreferences(this.context).edit().putStringSet("pendingInAppMsgs", new HashSet<>(this.pendingInAppMessages)).commit();
        }
    }

    /**
     * Only starts a connection when the SDK is enabled, realtime is on, the network is up and no
     * connect is in progress or done. The status string only feeds the log. When connection is
     * null, the task still runs and its constructor logs a warning.
     */
    void startConnection() {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!isNetworkAvailable()) {
            ChabokLogger.debug(TAG, "We are not online, Don't start!");
            return;
        }
        if (connection != null) {
            String status = "Connected";
            if (connection.isConnecting() || connection.isConnected()) {
                ChabokLogger.warn(TAG, "Don't start a connection, we are already " + (!connection.isConnected() ? "Connecting" : status));
                return;
            }
            if (connection.client != null) {
                if (!connection.client.isConnected()) {
                    status = "NotConnected";
                }
            } else {
                status = "conn.client is null";
            }
            ChabokLogger.warn(TAG, "Start a connection but our current connection " + status);
        }
        ChabokLogger.debug(TAG, "Start a connection");
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * After a device id change, waits one second, marks subscriptions dirty so that subscribeAll
     * resubscribes with the new ids, and sends a RESTART action to PushService.
     */
    public void onEvent(DeviceEvents event) {
        if (event != DeviceEvents.DEVICE_ID_CHANGED) {
            return;
        }
        ChabokLogger.debug(TAG, "DeviceId changed, time to re-subscribe for new ids...");
        scheduler.schedule(new Runnable() {
            public void run() {
                AdpPushClient.get().makeSubsDirty();
                PushService.dispatchAction(PushServiceManager.this.context, "RESTART");
            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Reads the delivered message from the token, parses it as JSON and reports it as a delivered
     * publish. A payload that is not JSON is only printed.
     */
    private void onPublishDelivered(IMqttDeliveryToken token) {
        try {
            if (token.getMessage() != null) {
                JSONObject data = new JSONObject(new String(token.getMessage().getPayload()));
                ChabokCommunicateEvent communicateEvent = new ChabokCommunicateEvent(data, ChabokCommunicateStatus.PublishDelivered);
                this.stateMachine.dispatch(communicateEvent);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    private void resetState() {
        this.cleanUp = false;
        loadSettings();
    }

    /**
     * True only when the system reports an active network that is connected. With no active
     * network this returns false.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Refreshes every connection setting: identifiers and credentials through
     * PushDeviceUtils.readPayload, and host, port and TLS use from preferences. useSecure defaults
     * to true, so a missing preference gives an ssl URI.
     */
    private void loadSettings() {
        this.installationId = AdpPushClient.get().getInstallationId();
        this.appId = PushDeviceUtils.readPayload(this.context, "6170706c69636174696f6e4964").getValue();
        this.userId = PushDeviceUtils.readPayload(this.context, "757365724964");
        this.username = PushDeviceUtils.readPayload(this.context, "757365726e616d65").getValue();
        this.password = PushDeviceUtils.readPayload(this.context, "70617373776f7264").getValue();
        this.host = PushDeviceUtils.getPreferences(this.context).getString("host", null);
        this.port = PushDeviceUtils.getPreferences(this.context).getString("port", null);
        this.useSecure = PushDeviceUtils.getPreferences(this.context).getBoolean("useSecure", true);
        PushDeviceUtils.getPreferences(this.context).getBoolean("energySaverMode", false);
        getKeepAliveInterval();
    }

    /**
     * Joins the three ids with '/'. For example, appId A, user u1 and installation i9 give
     * A/u1/i9. A missing id throws IllegalStateException, which ConnectTask treats as not worth
     * retrying.
     */
    private Payload getClientId() {
        if (this.appId == null) {
            throw new IllegalStateException("appId not set");
        }
        if (this.userId.getValue() == null) {
            throw new IllegalStateException("userId not set");
        }
        if (this.installationId == null) {
            throw new IllegalStateException("installationId not set");
        }
        return Payload.create(this.appId + "/" + this.userId.getValue() + "/" + this.installationId);
    }

    /**
     * Checks in priority order under the class lock: no connection, then connected, then
     * connecting, otherwise disconnected. Connected wins even if the connecting flag is still set.
     */
    public ConnectionStatus getConnectionStatus() {
        synchronized (PushServiceManager.class) {
            if (connection == null) {
                return ConnectionStatus.NOT_INITIALIZED;
            } else if (connection.isConnected()) {
                return ConnectionStatus.CONNECTED;
            } else if (connection.isConnecting()) {
                return ConnectionStatus.CONNECTING;
            }
            return ConnectionStatus.DISCONNECTED;
        }
    }

    /**
     * Sets cleanUp first so that the connectionLost callback triggered by the disconnect does not
     * reconnect. It then stops PushService, unregisters both receivers and clears their fields so
     * that a later initialize can set them up again.
     */
    void disconnect() {
        this.cleanUp = true;
        if (connection != null) {
            connection.disconnect();
        }
        cancelKeepAlive();
        this.context.stopService(new Intent(this.context, PushService.class));
        if (this.networkReceiver != null) {
            this.networkReceiver.unregister();
            this.networkReceiver = null;
        }
        if (this.screenReceiver != null) {
            try {
                this.context.getApplicationContext().unregisterReceiver(this.screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    this.context.unregisterReceiver(this.screenReceiver);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            this.screenReceiver = null;
        }
        this.binder = null;
        this.stateMachine.removeListener(this);
    }

    /**
     * Doubles the delay up to a 120000 ms cap and wraps around after the cap. From 2000 the waits
     * are 4000, 8000, 16000, 32000 and 64000, then 120000 (capped from 128000). The next call sees
     * 120000, resets to 2000 and waits 4000. Cancelling the same PendingIntent first means only
     * one reconnect alarm is ever pending.
     */
    public void scheduleReconnect() {
        if (this.reconnectDelay >= 120000) {
            this.reconnectDelay = 2000;
        }
        this.reconnectDelay = Math.min(this.reconnectDelay * 2, 120000);
        ChabokLogger.info(TAG, "Scheduling reconnect timer in " + this.reconnectDelay + "ms.");
        PendingIntent pi = buildAlarmIntent("RECONNECT");
        this.alarmManager.cancel(pi);
        // RTC_WAKEUP follows wall-clock time and wakes the device when the alarm fires.
        this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + this.reconnectDelay, pi);
    }

    /**
     * Unlike reconnect, this tears down an active or in-progress connection and then connects
     * again. It uses the same SDK, realtime and network checks as startConnection.
     */
    void restartConnection() {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!isNetworkAvailable()) {
            ChabokLogger.debug(TAG, "We are not online, Don't restart!");
            return;
        }
        if (connection != null && (connection.isConnecting() || connection.isConnected())) {
            ChabokLogger.warn(TAG, "Attempt to disconnect existing client first");
            connection.disconnect();
        }
        ChabokLogger.debug(TAG, "Restart connection");
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void onEvent(ServiceCommand command) {
        synchronized (PushServiceManager.class) {
            ChabokLogger.verbose(TAG, "Got service " + command + " in state " + getConnectionStatus());
        }
    }

    /**
     * Needs initialize to have set alarmManager. Because the intent matches on action, this
     * cancels only the RECONNECT alarm and leaves KEEP_ALIVE in place.
     */
    public void cancelReconnect() {
        ChabokLogger.info(TAG, "Canceling reconnect");
        this.alarmManager.cancel(buildAlarmIntent("RECONNECT"));
    }

    /**
     * Cancels the keep-alive alarm and releases the WiFi lock taken by scheduleKeepAlive. Clearing
     * the field lets the next schedule acquire a new lock.
     */
    void cancelKeepAlive() {
        ChabokLogger.info(TAG, "Cancel keepalive & release lock");
        this.alarmManager.cancel(buildAlarmIntent("KEEP_ALIVE"));
        if (this.wifiLock != null) {
            try {
                this.wifiLock.release();
            } catch (Exception e) {
                ChabokLogger.info(TAG, "Wifi lock release failed");
            }
            this.wifiLock = null;
            ChabokLogger.info(TAG, "Wifi lock released");
        }
    }

    /**
     * Returns false for an id already seen, which handleMessage treats as a duplicate. Each new id
     * rewrites the whole cache to the dataCache preference, and apply writes it asynchronously.
     */
    private boolean cacheMessage(String key) {
        if (messageCache.contains(key)) {
            return false;
        }
        boolean result = messageCache.add(key);
        PushDeviceUtils.getPreferences(this.context).edit().putStringSet("dataCache", new HashSet<>(Arrays.asList(messageCache.toArray(new String[messageCache.size()])))).apply();
        return result;
    }

    /**
     * The stored set is cleared before republishing. An entry that fails here is therefore gone
     * from storage unless something stores it again.
     */
    private void republishOfflineMessages() {
        HashSet<String> set = new HashSet<>(50);
        Set<String> stored = PushDeviceUtils.getPreferences(this.context).getStringSet("offlineCache", null);
        if (stored != null) {
            set.addAll(stored);
        }
        PushDeviceUtils.getPreferences(this.context).edit().putStringSet("offlineCache", new HashSet<String>()).apply();
        for (String entry : set) {
            ChabokLogger.info(TAG, "Going to republish offline message " + entry);
            // entry format: topic _:_ payload _:_ qos _:_ retain
            String[] parts = entry.split("_:_");
            // A payload that itself contains the separator splits into more than four parts; it is
            // logged as a parse error and dropped. The stored qos and retain are not used: every
            // entry is republished with reliable and retain both false.
            if (parts.length == 4) {
                try {
                    Payload payload = Payload.create(parts[1]);
                    publishRaw(parts[0], payload, false, false, new OfflinePublishCallback(this));
                    continue;
                } catch (Exception e) {
                    ChabokLogger.logException(TAG, "Error publishing offline msg " + parts[1], e);
                    continue;
                }
            }
            ChabokLogger.info(TAG, "Error in parsing offline message " + Arrays.toString(parts));
        }
    }

    /**
     * A single segment is placed under the current user: installation abc, user u1 and app A give
     * app/A/user/u1/abc. Two segments such as u2/news give app/A/user/u2/news. Any other count
     * throws IllegalArgumentException.
     */
    private String toChannelTopic(String channel) {
        String[] tokens = channel.split("/");
        if (tokens.length == 2) {
            return "app/" + this.appId + "/user/" + channel;
        }
        if (tokens.length != 1) {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        }
        return Payload.create("app/" + this.appId + "/user/" + this.userId.getValue() + "/" + channel).getValue();
    }

    /**
     * For example, type clientEvent and name x give app/A/event/clientEvent/x, which publishRaw
     * recognises for the fallback path.
     */
    private String buildEventTopic(String type, String name) {
        return "app/" + this.appId + "/event/" + type + "/" + name;
    }

    /**
     * Takes segment 4: app/A/user/u1/news gives news. A topic with fewer than five segments throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getChannelName(String topic) {
        return topic.split("/")[4];
    }

    /**
     * Classifies by substring. A topic containing /delivery/ becomes a delivery message and one
     * containing /event/ becomes an event message with segment 3 as its type. Anything else is
     * parsed as a JSON push message on the u1/news style suffix. A parse failure is not thrown: it
     * becomes a push message whose body holds the error text and the raw payload.
     */
    private ChabokMessage parseMessage(String topic, String payload) {
        ChabokMessage msg;
        if (topic.contains("/delivery/")) {
            msg = new DeliveryMessage(getChannelName(topic), payload);
            msg.setChannel(topic);
            ChabokLogger.info(TAG, "Delivery message " + getChannelName(topic) + ", " + payload);
        } else if (topic.contains("/event/")) {
            msg = new EventMessage(topic.split("/")[3], getChannelName(topic), payload);
            msg.setChannel(topic);
            ChabokLogger.info(TAG, "Event message " + getChannelName(topic) + ", " + payload);
        } else {
            try {
                msg = PushMessage.fromJson(payload, getChannelSuffix(topic));
            } catch (Throwable ex) {
                ChabokLogger.logException(TAG, ex.getMessage(), ex);
                PushMessage errorMessage = new PushMessage();
                payload = "error: " + ex.getMessage() + " on received data " + payload;
                msg = errorMessage;
                msg.setChannel(getChannelSuffix(topic));
                msg.setId("fixMockUUID");
                errorMessage.setBody(payload);
                errorMessage.setCreatedAt(System.currentTimeMillis());
            }
        }
        return msg;
    }

    /**
     * Double-checked creation under the class lock. Only the context from the first call is kept;
     * later callers get the same instance whatever context they pass.
     */
    public static PushServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushServiceManager.class) {
                if (instance == null) {
                    instance = new PushServiceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * For example, news maps to app/A/user/public/news, private/news maps to the current user's
     * topic, and other/news maps to public/news. Three or more segments throw
     * IllegalArgumentException.
     */
    private Payload resolveTopic(String topic) {
        String[] tokens = topic.split("/");
        if (tokens.length == 1) {
            return buildUserTopic("public", topic);
        }
        if (tokens.length == 2) {
            if (topic.contains("private/")) {
                return buildUserTopic(this.userId.getValue(), tokens[1]);
            }
            return buildUserTopic("public", tokens[1]);
        }
        throw new IllegalArgumentException("Invalid Channel Name " + topic);
    }

    /**
     * Both alarm kinds use request code 0. They stay distinct because PendingIntent matching
     * compares the intent action. Android 12 and later require an explicit mutability flag, which
     * is why FLAG_IMMUTABLE is passed there.
     */
    PendingIntent buildAlarmIntent(String action) {
        Intent i = new Intent();
        i.setClass(this.context, PushService.class);
        i.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(this.context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(this.context, 0, i, 0);
    }

    private String getBrokerUri() {
        String scheme;
        if (this.useSecure) {
            scheme = "ssl://";
        } else {
            scheme = "tcp://";
        }
        ChabokLogger.info(TAG, "Broker Host " + scheme + this.host + ":" + this.port);
        return scheme + this.host + ":" + this.port;
    }

    /**
     * Only the connected check and the task launch run under the class lock; the subscribe itself
     * runs later on the thread pool. The preference subscriptionDirty defaults to true, so a first
     * run always subscribes. The flag is cleared only after the subscribe call succeeds, so a
     * failure leaves it set for the next connect.
     */
    private void subscribeAll() {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                ChabokLogger.warn(TAG, "No Connection or not connected, How to subscribe?");
                return;
            }
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... arg0) {
                    try {
                        Set<String> topics = PushDeviceUtils.getPreferences(PushServiceManager.this.context).getStringSet("topics", new HashSet<String>());
                        String[] topicA = topics.toArray(new String[topics.size()]);
                        SharedPreferences preferences = PushDeviceUtils.getPreferences(PushServiceManager.this.context);
                        Object[] topicsAndQos;
                        if (!preferences.getBoolean("subscriptionDirty", true)) {
                            topicsAndQos = new Object[0];
                        } else {
                            List<String> topicList = new ArrayList<>();
                            List<Integer> qosList = new ArrayList<>();
                            // Every topic gets QoS 1. After the saved topics come the device topic
                            // built from installationId and, when enabled, the per-user delivery
                            // wildcard, which parseMessage later recognises by /delivery/.
                            for (String t : topicA) {
                                topicList.add(PushServiceManager.this.resolveTopic(t).getValue());
                                qosList.add(1);
                            }
                            topicList.add(PushServiceManager.this.toChannelTopic(PushServiceManager.this.installationId));
                            qosList.add(1);
                            if (AdpPushClient.get().deliveryTopicEnabled()) {
                                topicList.add("app/" + PushServiceManager.this.appId + "/delivery/" + PushServiceManager.this.userId.getValue() + "/#");
                                qosList.add(1);
                            }
                            int[] qos = new int[qosList.size()];
                            int i = 0;
                            for (Integer integer : qosList) {
                                qos[i] = integer;
                                i++;
                            }
                            topicsAndQos = new Object[]{topicList.toArray(new String[topicList.size()]), qos};
                        }
                        if (topicsAndQos.length == 0) {
                            return false;
                        }
                        ChabokLogger.info(TAG, "Subscribing to " + Payload.create(Arrays.toString((String[]) topicsAndQos[0])));
                        PushServiceManager.connection.client.subscribe((String[]) topicsAndQos[0], (int[]) topicsAndQos[1]);
                        ChabokLogger.info(TAG, "Subscribed to " + Payload.create(Arrays.toString((String[]) topicsAndQos[0])));
                        PushDeviceUtils.getPreferences(PushServiceManager.this.context).edit().putBoolean("subscriptionDirty", false).apply();
                    } catch (Exception e) {
                        ChabokLogger.logException(TAG, "Subscription Error", e);
                    }
                    return true;
                }

                protected void onPostExecute(Boolean finished) {
                    finished.booleanValue();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private Payload buildUserTopic(String user, String channel) {
        return Payload.create("app/" + this.appId + "/user/" + user + "/" + channel);
    }

    /**
     * Takes segments 3 and 4: app/A/user/u1/news gives u1/news. Fewer than five segments throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getChannelSuffix(String topic) {
        String[] parts = topic.split("/");
        return parts[3] + "/" + parts[4];
    }

    /**
     * Uses the same checks as startConnection but does nothing when a connect is already done or
     * in progress. It is called from connectionLost and from the network receiver.
     */
    void reconnect() {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!isNetworkAvailable()) {
            ChabokLogger.warn(TAG, "We are not online, don't reconnect");
            return;
        }
        if (connection != null) {
            if (connection.isConnected() || connection.isConnecting()) {
                ChabokLogger.warn(TAG, "We are " + (!connection.isConnected() ? "Connecting" : "Connected") + ", don't reconnect");
                return;
            }
        }
        ChabokLogger.debug(TAG, "Reconnect a connection");
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * Appends to the ring buffer and rewrites the whole set synchronously with commit, so the
     * entry survives a process kill before the next initialize replays it.
     */
    private void addPendingInAppMessage(String topic, String payload) {
        this.pendingInAppMessages.add(topic + "_BAHDRPA_" + payload);
        PushDeviceUtils.getPreferences(this.context).edit().putStringSet("pendingInAppMsgs", new HashSet<>(this.pendingInAppMessages)).commit();
    }

    /**
     * Deduplication happens before the command, expiry and in-app checks, so a dropped or deferred
     * message still uses up its id. A message with a null id takes the duplicate log path.
     * Exceptions from dispatch are logged and not rethrown to the MQTT callback.
     */
    private void handleMessage(Payload topic, Payload payload) {
        ChabokMessage m = parseMessage(topic.getValue(), payload.getValue());
        try {
            if (m.getId() != null) {
                String id = m.getId();
                if (cacheMessage(id)) {
                    if (m instanceof PushMessage) {
                        PushMessage pm = (PushMessage) m;
                        // Android's JSONObject.optString returns the given fallback, here null,
                        // when the key is absent, so only messages whose data has a command key go
                        // to handlePushCommand.
                        if (pm.getData() != null && pm.getData().optString("chabokCmd", null) != null) {
                            handlePushCommand(pm);
                            return;
                        }
                        // Drops a message whose expireAt is positive and in the past, and any
                        // message whose body starts with the literal prefix. An expireAt of 0 or
                        // less means the message never expires.
                        if (pm.getExpireAt() > 0 && pm.getExpireAt() < System.currentTimeMillis() || pm.getBody().startsWith("BIBB")) {
                            return;
                        }
                        if (pm.isInApp() && AdpPushClient.get().isFreshStart()) {
                            addPendingInAppMessage(topic.getValue(), payload.getValue());
                            return;
                        }
                    }
                    dispatchMessage(m, payload.getValue());
                    return;
                }
            }
            ChabokLogger.error(TAG, "Ignore duplicate message(" + topic + ", " + payload + ")");
        } catch (Exception e) {
            ChabokLogger.logException(TAG, "Your onMessage encountered an error ", e);
        }
    }

    /**
     * Converts seconds to milliseconds: 180 gives 180000 ms. ELAPSED_REALTIME_WAKEUP ignores
     * wall-clock changes and wakes the device. From KitKat on, set is inexact, so setExact is used
     * to keep the ping on time.
     */
    private void scheduleKeepAlive() {
        long intervalMillis = getKeepAliveInterval() * 1000;
        ChabokLogger.info(TAG, "Scheduling keepalive timer in " + intervalMillis + "ms.");
        PendingIntent pi = buildAlarmIntent("KEEP_ALIVE");
        this.alarmManager.cancel(pi);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, pi);
        } else {
            this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, pi);
        }
        // The WiFi lock is taken once and held until cancelKeepAlive releases it, which keeps the
        // WiFi radio active between pings. Acquiring it needs the WAKE_LOCK permission.
        if (this.wifiLock == null) {
            this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
            this.wifiLock.acquire();
            ChabokLogger.info(TAG, "WifiLock acquired");
        }
    }

    /**
     * Only push messages are broadcast. The broadcast uses the message's intent type as its action
     * and the app package as its category, and carries the topic and raw payload as extras. Every
     * message type is also passed to the state machine when something there is subscribed to its
     * exact class.
     */
    private void dispatchMessage(ChabokMessage m, String payload) {
        if (m instanceof PushMessage) {
            PushMessage pm = (PushMessage) m;
            if (pm.isNotify()) {
                AdpPushClient.get().notifyNewMessage(pm);
            }
            Intent intent = new Intent();
            intent.setAction(m.getIntentType());
            intent.addCategory(this.context.getPackageName());
            intent.putExtra("com.lorredex.push.client.MSGRECVD_TOPIC", m.getChannel());
            intent.putExtra("com.lorredex.push.client.MSGRECVD_MSGBODY", payload);
            this.context.sendBroadcast(intent);
        }
        if (this.stateMachine.isSubscribed(m.getClass())) {
            this.stateMachine.dispatch(m);
        }
    }

    /**
     * The command text is split on single spaces and the first word is lowercased; the arguments
     * keep their case. echo with exactly two arguments publishes the second to the first as user,
     * so the text can only be one word; otherwise a default text goes to the current user. A
     * non-numeric or out-of-range keep-alive value makes parseShort throw, which handleMessage
     * logs.
     */
    private void handlePushCommand(PushMessage pm) {
        String cmd = pm.getData().optString("chabokCmd", "");
        String[] cmdArr = cmd.split(" ");
        String command = cmdArr[0];
        ChabokLogger.info(TAG, "Push Command " + command + ": " + pm.getData());
        String lowerCase = command.toLowerCase();
        switch (lowerCase) {
            case "echo":
                String text = "Please enter a text";
                Payload targetUser = this.userId;
                if (cmdArr.length == 3) {
                    targetUser = Payload.create(cmdArr[1]);
                    text = cmdArr[2];
                }
                try {
                    PushMessage m = new PushMessage();
                    m.setId("push-command-" + System.currentTimeMillis());
                    m.setCreatedAt(System.currentTimeMillis());
                    m.setBody(text);
                    m.setChannel("default");
                    if (targetUser != null && targetUser.getValue() != null) {
                        m.setUser(targetUser.getValue());
                    }
                    publish(m, new Callback<Boolean>() {
                        public void onSuccess(Boolean result) {
                            ChabokLogger.debug(TAG, "Command msg published");
                        }

                        public void onFailure(Throwable t) {
                            ChabokLogger.logException(TAG, "Command msg error ", t);
                        }
                    });
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Error in echo command ", e);
                    return;
                }
            case "set-ka-data":
                // For example, set-ka-data 600 stores 600 and set-ka-data 0 removes the key, so
                // the next getKeepAliveInterval falls back to 180. The new value is first used at
                // the next connect or keep-alive scheduling.
                if (cmdArr.length > 1) {
                    int keepAliveSeconds = Short.parseShort(cmdArr[1]);
                    if (keepAliveSeconds > 0) {
                        ChabokLogger.info(TAG, "Set data keep alive " + keepAliveSeconds);
                        PushDeviceUtils.getPreferences(this.context).edit().putInt("ka-data", keepAliveSeconds).apply();
                        return;
                    }
                    ChabokLogger.info(TAG, "Clear data keep alive " + keepAliveSeconds);
                    PushDeviceUtils.getPreferences(this.context).edit().remove("ka-data").apply();
                    return;
                }
                return;
            case "set-ka-wifi":
                if (cmdArr.length > 1) {
                    int keepAliveSeconds = Short.parseShort(cmdArr[1]);
                    if (keepAliveSeconds > 0) {
                        ChabokLogger.info(TAG, "Set wifi keep alive " + keepAliveSeconds);
                        PushDeviceUtils.getPreferences(this.context).edit().putInt("ka-wifi", keepAliveSeconds).apply();
                        return;
                    }
                    ChabokLogger.info(TAG, "Clear wifi keep alive " + keepAliveSeconds);
                    PushDeviceUtils.getPreferences(this.context).edit().remove("ka-wifi").apply();
                    return;
                }
                return;
            default:
                ChabokLogger.warn(TAG, "Unknown Command " + command);
                return;
        }
    }

    public void onEvent(String userId) {
    }

    /**
     * When offline, a one-shot listener calls this method again on the next CONNECTED status and
     * then removes itself, so the callback fires only after a later connect. receiveLocal selects
     * QoS 0, otherwise QoS 1. onFailure is called on the background thread, while onSuccess runs
     * through onPostExecute on the main thread.
     */
    void subscribe(final String channel, final boolean receiveLocal, final Callback<String> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                ChabokLogger.warn(TAG, "No Connection or not connected, delay subscribe");
                this.stateMachine.addListener(new Object() {
                    public void onEvent(ConnectionStatus status) {
                        if (status == ConnectionStatus.CONNECTED) {
                            PushServiceManager.this.subscribe(channel, receiveLocal, callback);
                            PushServiceManager.this.stateMachine.removeListener(this);
                        }
                    }
                });
                return;
            }
            final Payload topic = resolveTopic(channel);
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... arg0) {
                    try {
                        PushServiceManager.connection.client.subscribe(new String[]{topic.getValue()}, new int[]{receiveLocal ? 0 : 1});
                        return true;
                    } catch (Exception e) {
                        ChabokLogger.logException(TAG, "Subscription Error ", e);
                        callback.onFailure(e);
                        return false;
                    }
                }

                protected void onPostExecute(Boolean finished) {
                    if (finished) {
                        callback.onSuccess("true");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same deferral and threading as subscribe, but the topic comes from buildEventTopic, so it is
     * not resolved against the user.
     */
    void subscribeEvent(final String eventName, final String eventAction, final boolean receiveLocal, final Callback<String> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                ChabokLogger.warn(TAG, "No Connection or not connected, Delay event subscribe");
                this.stateMachine.addListener(new Object() {
                    public void onEvent(ConnectionStatus status) {
                        if (status == ConnectionStatus.CONNECTED) {
                            PushServiceManager.this.subscribeEvent(eventName, eventAction, receiveLocal, callback);
                            PushServiceManager.this.stateMachine.removeListener(this);
                        }
                    }
                });
                return;
            }
            final String topic = buildEventTopic(eventName, eventAction);
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... arg0) {
                    try {
                        Log.d(TAG, "Subscribing on event " + topic);
                        PushServiceManager.connection.client.subscribe(new String[]{topic}, new int[]{receiveLocal ? 0 : 1});
                        return true;
                    } catch (Exception e) {
                        ChabokLogger.logException(TAG, "Subscription Error ", e);
                        callback.onFailure(e);
                        return false;
                    }
                }

                protected void onPostExecute(Boolean finished) {
                    if (finished) {
                        callback.onSuccess("true");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Unlike the subscribe methods, this fails at once through the callback when disconnected
     * rather than waiting for a connect.
     */
    void unsubscribeEvent(final String eventName, final String eventAction, final Callback<String> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                ChabokLogger.warn(TAG, "No Connection or not connected, Delay event unsubscribe");
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            final String topic = buildEventTopic(eventName, eventAction);
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... arg0) {
                    try {
                        Log.d(TAG, "Subscribing on event " + topic);
                        PushServiceManager.connection.client.unsubscribe(topic);
                        return true;
                    } catch (Exception e) {
                        ChabokLogger.logException(TAG, "unSubscription Error ", e);
                        callback.onFailure(e);
                        return false;
                    }
                }

                protected void onPostExecute(Boolean finished) {
                    if (finished) {
                        callback.onSuccess("true");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fails at once when disconnected. The channel is resolved with resolveTopic, the same way
     * subscribe resolves it, so passing the same name removes the same topic.
     */
    void unsubscribe(final String channel, final Callback<Boolean> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                ChabokLogger.warn(TAG, "No Connection or not connected, How to unsub?");
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            final Payload topic = resolveTopic(channel);
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... arg0) {
                    try {
                        PushServiceManager.connection.client.unsubscribe(topic.getValue());
                        return true;
                    } catch (Exception e) {
                        ChabokLogger.logException(TAG, "Unsubscribe Error ", e);
                        callback.onFailure(e);
                        return false;
                    }
                }

                protected void onPostExecute(Boolean finished) {
                    if (finished) {
                        callback.onSuccess(true);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Changes the message itself: a missing or empty user is set to the wildcard, which maps to
     * the public segment. For example, channel default with no user gives
     * app/A/publish/public/default.
     */
    public void publish(PushMessage message, Callback<Boolean> callback) {
        if (message.getUser() == null || message.getUser().isEmpty()) {
            message.setUser("*");
        }
        Payload messagePayload = Payload.create(message.toJson());
        String user = message.getUser().equals("*") ? "public" : message.getUser();
        String topic = "app/" + this.appId + "/publish/" + user + "/" + message.getChannel();
        try {
            publishRaw(topic, messagePayload, false, false, new CallbackWrapper(this, callback, false, topic, messagePayload, false));
        } catch (Exception ex) {
            ChabokLogger.logException(TAG, "Couldn't Publish Message ", ex);
            callback.onFailure(ex);
        }
    }

    /**
     * When disconnected, nothing is sent now. A one-shot listener republishes on the next
     * CONNECTED unless the payload's id is already marked delivered. The callback is not notified
     * until then.
     */
    void publishRaw(final String topic, final Payload payload, final boolean reliable, final boolean retain, final Callback<Boolean> callback) {
        if (!isConnected()) {
            this.stateMachine.addListener(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        try {
                            FallbackPublisher.getInstance();
                            boolean ignorePublishing;
                            try {
                                ignorePublishing = DeliveredEvents.isDelivered(new JSONObject(payload.getValue()).optString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ignorePublishing = false;
                            }
                            if (ignorePublishing) {
                                ChabokLogger.debug(ChabokLogger.className, "-- Ignore publishing delivered events..... by fallback request for fallback publish.  topic = " + topic);
                                PushServiceManager.this.stateMachine.removeListener(this);
                                return;
                            }
                            PushServiceManager.this.publishRaw(topic, payload, reliable, retain, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PushServiceManager.this.stateMachine.removeListener(this);
                    }
                }
            });
            // The clientEvent check must come before the general /event/ check, because a
            // clientEvent topic also contains /event/ and would otherwise be sent as type 3.
            if (topic.contains("app/" + this.appId + "/track/")) {
                publishTrackEvent(topic, payload, 2);
            } else if (topic.contains("app/" + this.appId + "/event/clientEvent/")) {
                this.stateMachine.dispatch(ChabokCommunicateStatus.NeedToSendWithFallbackRequest);
            } else if (topic.contains("app/" + this.appId + "/event/")) {
                publishTrackEvent(topic, payload, 3);
            }
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... arg0) {
                try {
                    Log.d(TAG, "Publishing on topic " + topic + ": " + payload.getValue().getBytes("UTF-8"));
                    // reliable selects QoS 1, otherwise QoS 0. Failures call onFailure on the
                    // background thread; success reaches onSuccess on the main thread through
                    // onPostExecute.
                    PushServiceManager.connection.client.publish(topic, payload.getValue().getBytes("UTF-8"), reliable ? 1 : 0, retain);
                    return true;
                } catch (Exception ex) {
                    ChabokLogger.logException(TAG, "Couldn't Publish Message ", ex);
                    callback.onFailure(ex);
                    return false;
                }
            }

            protected void onPostExecute(Boolean finished) {
                if (finished) {
                    callback.onSuccess(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies segment 3 of the topic into the data as eventName. For example,
     * app/A/track/purchase/x gives purchase. The result is wrapped as type plus data for the
     * not-connected fallback. A payload that is not JSON is only printed, and nothing is
     * dispatched.
     */
    private void publishTrackEvent(String topic, Payload payload, int type) {
        try {
            JSONObject obj = new JSONObject();
            JSONObject data = new JSONObject(payload.getValue());
            data.put("eventName", topic.split("/")[3]);
            obj.put("type", type);
            obj.put("data", data);
            ChabokCommunicateEvent communicateEvent = new ChabokCommunicateEvent(obj, ChabokCommunicateStatus.NotConnectedToPushTrackEvent);
            this.stateMachine.dispatch(communicateEvent);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A track message goes to app/A/track/type/name; every other kind uses the event topic. The
     * local callback only logs the outcome, which CallbackWrapper receives together with the
     * publish parameters.
     */
    void publishReliably(MessageKind kind, String type, String name, Payload payload, boolean reliable, boolean retain) {
        String topic;
        switch (kind) {
            case track:
                topic = "app/" + this.appId + "/track/" + type + "/" + name;
                break;
            case event:
                topic = buildEventTopic(type, name);
                break;
            default:
                topic = buildEventTopic(type, name);
                break;
        }
        Callback<Boolean> callback = new Callback<Boolean>() {
            public void onSuccess(Boolean result) {
                ChabokLogger.info(TAG, "publishReliably success " + result);
            }

            public void onFailure(Throwable t) {
                ChabokLogger.error(TAG, "publishReliably failed " + t.getMessage());
            }
        };
        try {
            publishRaw(topic, payload, reliable, retain, new CallbackWrapper(this, callback, reliable, topic, payload, retain));
        } catch (Exception ex) {
            ChabokLogger.logException(TAG, "Couldn't Publish Message ", ex);
            callback.onFailure(ex);
        }
    }

    /**
     * Publishes a failed reliable request again, up to three tries one, then two seconds apart; a
     * request to persist, or one whose tries ran out, is stored offline and republished on the next
     * connect.
     */
    void retryRequest(final String topic, final Payload payload, final int attempt, final boolean persist) {
        // Writes the request to the offline store with QoS 1 and no retain, so
        // republishOfflineMessages sends it after the next connect.
        if (persist || attempt >= 3) {
            storeOfflineMessage(topic, payload, 1, false);
            return;
        }
        // The attempt number doubles as the delay in seconds, and each failed retry calls back
        // here with attempt plus one until the limit sends it to the offline store.
        scheduler.schedule(new Runnable() {
            public void run() {
                publishRaw(topic, payload, true, false, new Callback<Boolean>() {
                    public void onSuccess(Boolean result) {
                        ChabokLogger.info(TAG, "Retried publish sent on " + topic);
                    }

                    public void onFailure(Throwable t) {
                        retryRequest(topic, payload, attempt + 1, persist);
                    }
                });
            }
        }, attempt, TimeUnit.SECONDS);
    }

    /**
     * Entries are kept in a set, so an identical topic, payload, qos and retain combination is
     * stored only once. The whole set is read, extended and written back with apply, which saves
     * it asynchronously.
     */
    void storeOfflineMessage(String topic, Payload payload, int qos, boolean retain) {
        ChabokLogger.info(TAG, "Storing offline message " + topic + ": " + payload);
        HashSet<String> set = new HashSet<>(50);
        Set<String> stored = PushDeviceUtils.getPreferences(this.context).getStringSet("offlineCache", null);
        if (stored != null) {
            set.addAll(stored);
        }
        set.add(topic + "_:_" + payload.getValue() + "_:_" + qos + "_:_" + retain);
        PushDeviceUtils.getPreferences(this.context).edit().putStringSet("offlineCache", new HashSet<>(set)).apply();
    }
}
