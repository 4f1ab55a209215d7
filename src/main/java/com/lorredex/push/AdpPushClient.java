/*
 * The client is a single instance created by init, which saves the application context in a static
 * field that almost every method uses, so nothing works before init. The client registers itself
 * on the default event bus to receive device tokens and delivery events, and it counts started
 * activities to know when the app is in the foreground. register queues work on one scheduled
 * worker thread. That work fills in the DeviceState, reads the ad id, saves the installation
 * through RestApi, stores the broker settings the answer returns, and hands the result to
 * InstallationSaveCallback. Failed registrations are replayed from lastRegistration by
 * retryRegistrationBackoff. Channels are kept in the "topics" preference and passed on to
 * PushServiceManager and FCM.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorredex.push.config.BaseConfig;
import com.lorredex.push.config.ConfigLoader;
import com.lorredex.push.config.Environment;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.network.DeviceState;
import app.network.RestApi;
import app.network.events.StateMachine;
import de.greenrobot.event.EventBus;
import ir.dorravo.identifier.OpenDeviceIdentifier;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The library's entry point: init starts it with the app's context, the activity that
 * notifications open and the back end's environment; get returns the one client.
 */
public class AdpPushClient {
    public static final String TAG = "AdpPushClient";
    public static String packageName;
    /**
     * Static, so the retry count is shared by every retry. The backoff exponent stops growing at
     * 6.
     */
    static int installationRetries = 0;

    // Preference keys of the broker settings, as PushServiceManager.loadSettings reads them
    static final String APP_ID_KEY = "6170706c69636174696f6e4964";
    static final String USER_ID_KEY = "757365724964";
    static final String USERNAME_KEY = "757365726e616d65";
    static final String PASSWORD_KEY = "70617373776f7264";

    /**
     * Set as the last step of init, so get() returns either null or a fully built client.
     */
    static volatile AdpPushClient instance;
    private static Context context;
    /**
     * A synchronized view, so hasNotified and addNotifiedMessage can run on different threads.
     */
    private static final Collection<String> notifiedMessages = Collections.synchronizedCollection(new RingBuffer<String>(200));
    /**
     * One thread for all registrations. Each run blocks for up to 70 s while waiting for its
     * answer, so a later registration waits behind the current one.
     */
    private static final ScheduledExecutorService registrations = Executors.newSingleThreadScheduledExecutor();

    final EventBus eventBus = EventBus.getDefault();
    private final StateMachine stateMachine = StateMachine.create();
    private final BaseConfig config;
    private final Class activityClass;
    private final DeviceState installation;
    /**
     * Maps each channel to its "alert" and "sound" entries, as written by setNotificationSettings.
     */
    private final HashMap<String, HashMap<String, Object>> notificationSettings = new HashMap<>();
    private NotificationHandler notificationHandler;
    private boolean enabledRealtime = true;
    private boolean deliveryTopic = false;
    /**
     * Activities started and not yet stopped. Greater than zero means the app is in the
     * foreground.
     */
    private int startedActivities = 0;
    private boolean activityStarted = false;
    /**
     * The request that retryRegistrationBackoff replays. It is set whenever a run is scheduled and
     * cleared by dismiss.
     */
    private RegistrationContext lastRegistration;

    boolean registering;
    boolean registeredOnce;
    boolean isNewInstall;
    boolean _isLoggedInNow;
    boolean isLaunched = true;
    String userHash = "";
    OnDeeplinkResponseListener onDeeplinkResponseListener;
    DeferredDataListener deferredDataListener;

    public interface OnDeeplinkResponseListener {
        void onDeeplinkResponse(String deepLink);
    }

    public interface DeferredDataListener {
        void onDeferredData(JSONObject data);
    }

    /** One registration: who asked, with which callback, and the installation it saves. */
    static class RegistrationContext {
        final AdpPushClient pushClient;
        final RegisterRequest request;
        final DeviceState installation;
        /**
         * True when a different user registers after an earlier registration on this device.
         */
        final boolean restart;

        RegistrationContext(AdpPushClient pushClient, RegisterRequest request, DeviceState installation, boolean restart) {
            this.pushClient = pushClient;
            this.request = request;
            this.installation = installation;
            this.restart = restart;
        }
    }

    static class RegisterRequest {
        final Payload userId;
        /**
         * Not final, and null in retries, so the caller's callback is not passed on when a
         * registration is repeated.
         */
        Callback registerCallback;

        RegisterRequest(Payload userId, Callback registerCallback) {
            this.userId = userId;
            this.registerCallback = registerCallback;
        }
    }

    private AdpPushClient(Class activityClass, BaseConfig config) {
        this.activityClass = activityClass;
        this.config = config;
        // Needs the static context, which is why only init calls this constructor, and only after
        // setting the context. A device with no stored installation id counts as a new install.
        this.installation = new DeviceState(context);
        this.isNewInstall = installation.getInstallationId() == null;
    }

    /**
     * Starts the client, or returns the one already started. The config is read from the app's
     * string resources for the environment; a missing one throws IllegalStateException.
     */
    public static synchronized AdpPushClient init(Context appContext, Class activityClass, Environment environment) {
        // A second call returns the first client and ignores its new arguments.
        if (instance != null) return instance;
        context = appContext.getApplicationContext();
        packageName = context.getPackageName();
        // If ConfigLoader throws, instance stays null, so get() keeps returning null and init can
        // be called again.
        AdpPushClient client = new AdpPushClient(activityClass, ConfigLoader.forEnvironment(environment));
        // The client's own onEvent methods, for device tokens and delivery events, now receive
        // posts on the default bus.
        client.eventBus.register(client);
        // Lifecycle counting works only when the application context is an Application. Otherwise
        // isForeground stays false.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(client.new Lifecycle());
        }
        instance = client;
        return client;
    }

    public static AdpPushClient get() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /** Nothing runs before init. */
    public static boolean isDisabledSdk() {
        return instance == null;
    }

    static boolean hasNotified(String messageId) {
        return notifiedMessages.contains(messageId);
    }

    void addNotifiedMessage(String messageId) {
        notifiedMessages.add(messageId);
    }

    Context getApplicationContext() {
        return context;
    }

    SharedPreferences getSharedPreferences() {
        // The badge count is kept here, in a preference file separate from the one PushDeviceUtils
        // uses for topics and broker settings.
        return context.getSharedPreferences("PREFS2", Context.MODE_PRIVATE);
    }

    // region registration

    /**
     * Saves this device's installation for the user on the back end, then starts the push
     * service. The callback gets the user id, or the failure; a failure is tried again later.
     */
    public void register(String userId, Callback<String> callback) {
        // getUserId reads the user stored by the last successful registration, not by one still in
        // progress. Example: Alice registered, then Bob registers, so restart is true. Alice
        // again, or a first registration, gives false.
        String previous = getUserId();
        boolean restart = registeredOnce && previous != null && !previous.equals(userId);
        _isLoggedInNow = true;
        // A delay of 0 runs the work right away, unless an earlier registration still holds the
        // worker thread.
        startRegistration(new RegistrationContext(this, new RegisterRequest(Payload.create(userId), callback), installation, restart), 0);
    }

    private void startRegistration(final RegistrationContext registration, long delaySeconds) {
        // Set before the work runs, so a retry always replays the most recent request.
        lastRegistration = registration;
        registrations.schedule(new Runnable() {
            @Override
            public void run() {
                registering = true;
                DeviceState state = registration.installation;
                state.setAppId(config.getAppDomain());
                state.setUserIdentity(registration.request.userId);
                // A token that onEvent(DeviceToken) stored earlier is kept. The null payload is
                // written only when there is none.
                if (state.getDeviceToken() == null) state.saveDeviceToken(Payload.of(null));
                // Binding and waiting block this thread, which is why the ad-id read happens here
                // and not on the main thread.
                readAdId(state);
                // Only done holds the latch, so the worker waits until done releases it or 70 s
                // pass. This keeps the worker busy until the installation's answer is handled.
                final CountDownLatch latch = new CountDownLatch(1);
                final InstallationSaveCallback done = new InstallationSaveCallback(registration, latch);
                new RestApi(config.getServerUrl()).saveInstallation(state, new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject answer) {
                        // The broker settings are written before done runs, so whatever follows
                        // already sees this user's settings.
                        storeBrokerSettings(answer, registration.request.userId.getValue());
                        done.onSuccess(answer);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        done.onFailure(t);
                    }
                });
                try {
                    // A timeout is not reported. After 70 s the worker simply moves on to the next
                    // scheduled run.
                    latch.await(70, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, so the executor can see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private void storeBrokerSettings(JSONObject answer, String userId) {
        // Missing fields fall back to the config: the app id to the app domain and the host to the
        // push domain. A missing port is stored as null, and useSecure defaults to true.
        PushDeviceUtils.writePayload(context, APP_ID_KEY, Payload.create(answer.optString("appId", config.getAppDomain())));
        PushDeviceUtils.writePayload(context, USER_ID_KEY, Payload.create(userId));
        PushDeviceUtils.writePayload(context, USERNAME_KEY, Payload.create(answer.optString("username", "")));
        PushDeviceUtils.writePayload(context, PASSWORD_KEY, Payload.create(answer.optString("password", "")));
        PushDeviceUtils.getPreferences(context).edit()
                .putString("host", answer.optString("host", config.getPushDomain()))
                .putString("port", answer.optString("port", null))
                .putBoolean("useSecure", answer.optBoolean("useSecure", true))
                .apply();
    }

    /** Tries the failed registration again, waiting twice as long each time, at most 64 s. */
    void retryRegistrationBackoff() {
        RegistrationContext last = lastRegistration;
        if (last == null) return;
        // The delay is computed before the count is increased. Counts of 0, 1 and 3 give 1, 2 and
        // 8 s; a count of 6 or more always gives 64 s.
        long delay = 1L << Math.min(installationRetries, 6);
        installationRetries++;
        ChabokLogger.info(TAG, "Retrying registration in " + delay + "s");
        // The retry keeps the last user and the restart flag but carries no callback.
        startRegistration(new RegistrationContext(this, new RegisterRequest(last.request.userId, null), installation, last.restart), delay);
    }

    /** The ad id from Google's service, else the other vendor's, else none; off the main thread. */
    private void readAdId(DeviceState state) {
        // Both connections are created up front, so the finally block can release whichever one
        // got bound.
        ServiceBinderConnection google = new ServiceBinderConnection(3000);
        ServiceBinderConnection vendor = new ServiceBinderConnection(3000);
        try {
            IBinder binder = bind(new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"), google);
            if (binder != null) {
                AdvertisingIdProxy proxy = new AdvertisingIdProxy(binder);
                state.setAdId(proxy.getAdvertisingId());
                state.setAdIdEnabled(proxy.setOptOut(true));
                // Once Google's service answers, the other vendor's service is never tried.
                return;
            }
            binder = bind(new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid"), vendor);
            if (binder != null) {
                OpenDeviceIdentifier proxy = new OpenDeviceIdentifier.OpenDeviceIdentifierStub.OpenDeviceIdentifierProxy(binder);
                state.setAdId(proxy.getIdentifier());
                state.setAdIdEnabled(!proxy.isTrackingLimited());
            }
        } catch (Exception e) {
            ChabokLogger.logException(TAG, "Cannot read the ad id", e);
        } finally {
            unbind(google);
            unbind(vendor);
        }
    }

    private IBinder bind(Intent intent, ServiceBinderConnection connection) throws InterruptedException {
        // If the service can't be bound, this returns null at once without waiting.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null;
        return connection.awaitBinder();
    }

    private void unbind(ServiceBinderConnection connection) {
        // Skips a connection that never bound. unbindService also throws IllegalArgumentException
        // for a connection the system does not know, which is caught below.
        if (!connection.bound) return;
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            ChabokLogger.debug(TAG, "Ad id service was not bound");
        }
    }

    /** Asks the back end for this install's deferred deep link and hands it to the listeners. */
    public void getDeferredDeepLink() {
        new RestApi(config.getServerUrl()).getDeferredDeepLink(getInstallationId(), new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject answer) {
                if (onDeeplinkResponseListener != null)
                    onDeeplinkResponseListener.onDeeplinkResponse(answer.isNull("deepLink") ? null : answer.optString("deepLink"));
                // The listener fields are read when the answer arrives, on RestApi's worker
                // thread, not when the request is made.
                if (deferredDataListener != null) deferredDataListener.onDeferredData(answer);
            }

            @Override
            public void onFailure(Throwable t) {
                ChabokLogger.error(TAG, "Cannot get the deferred deep link");
            }
        });
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.onDeeplinkResponseListener = listener;
    }

    public void setDeferredDataListener(DeferredDataListener listener) {
        this.deferredDataListener = listener;
    }

    /** A new FCM token: kept, and sent to the back end once the installation has an id. */
    public void onEvent(DeviceToken token) {
        if ("ERR".equals(token.getStatus())) {
            // An error keeps the previously saved token and only records the message and code.
            installation.setTokenError(token.getMessage(), token.getCode());
            return;
        }
        installation.saveDeviceToken(token.getPayload());
        String id = getInstallationId();
        // Without an installation id, the token stays saved in the installation and goes out with
        // the next saveInstallation.
        if (id != null) new InstallationTask(this, token.getPayload().getValue(), null).sendDeviceToken(id);
    }

    String getServerUrl() {
        return config.getServerUrl();
    }

    /** Stops waiting registration retries. */
    public void dismiss() {
        // Only stops later backoff calls. A run that is already scheduled still takes place.
        lastRegistration = null;
    }

    // endregion

    // region channels, events and messages

    /** Subscribes a channel on the broker and as an FCM topic, and keeps it for reconnects. */
    public void subscribe(String channel, Callback<String> callback) {
        // The set is copied because the one getStringSet returns must not be modified.
        Set<String> topics = new HashSet<>(PushDeviceUtils.getPreferences(context).getStringSet("topics", new HashSet<String>()));
        topics.add(channel);
        PushDeviceUtils.getPreferences(context).edit().putStringSet("topics", topics).apply();
        PushServiceManager.getInstance(context).subscribe(channel, false, callback);
        // Private channels go only to the broker. Other channels also become FCM topics. The
        // callback goes only to PushServiceManager.
        if (isEnabledPushNotification() && !channel.startsWith("private/")) ChabokFirebaseMessaging.subscribe(channel);
    }

    public void unsubscribe(String channel, Callback<Boolean> callback) {
        Set<String> topics = new HashSet<>(PushDeviceUtils.getPreferences(context).getStringSet("topics", new HashSet<String>()));
        topics.remove(channel);
        PushDeviceUtils.getPreferences(context).edit().putStringSet("topics", topics).apply();
        PushServiceManager.getInstance(context).unsubscribe(channel, callback);
        // Unlike subscribe, this also unsubscribes private channels from FCM.
        if (isEnabledPushNotification()) ChabokFirebaseMessaging.unsubscribe(channel);
    }

    /** Events named eventName from the installation eventAction ("#" for any). */
    public void subscribeEvent(String eventName, String eventAction, Callback<String> callback) {
        PushServiceManager.getInstance(context).subscribeEvent(eventName, eventAction, false, callback);
    }

    public void unsubscribeEvent(String eventName, String eventAction, Callback<String> callback) {
        PushServiceManager.getInstance(context).unsubscribeEvent(eventName, eventAction, callback);
    }

    public void publish(PushMessage message, Callback<Boolean> callback) {
        PushServiceManager.getInstance(context).publish(message, callback);
    }

    /** Sends a tracked event over the broker; while offline it is handed on the bus instead. */
    public void track(String eventName, ChabokEvent event) {
        JSONObject body = new JSONObject();
        try {
            // Each event gets a new random id and a millisecond timestamp. putOpt leaves out any
            // field whose value is null.
            body.put("id", java.util.UUID.randomUUID().toString());
            body.put("createdAt", System.currentTimeMillis());
            if (event != null) {
                body.putOpt("revenue", event.revenue);
                body.putOpt("currency", event.currency);
                body.putOpt("data", event.data);
            }
        } catch (org.json.JSONException e) {
            // A build error is only logged, and the body is sent as far as it was built.
            ChabokLogger.logException(TAG, "Cannot build event", e);
        }
        PushServiceManager.getInstance(context).publishReliably(MessageKind.track, eventName, getInstallationId(), Payload.create(body.toString()), true, false);
    }

    /** Adds an object whose public onEvent methods get the messages and states that match. */
    public void addListener(Object listener) {
        stateMachine.addListener(listener);
    }

    public void removeListener(Object listener) {
        stateMachine.removeListener(listener);
    }

    public void onEvent(ChabokCommunicateEvent event) {
        // Records the ids of publishes the broker confirmed as delivered.
        if (event.status == ChabokCommunicateStatus.PublishDelivered) DeliveredEvents.add(event.data.optString("id"));
    }

    public String[] getSubscriptions() {
        Set<String> topics = PushDeviceUtils.getPreferences(context).getStringSet("topics", new HashSet<String>());
        // Read from the stored set, so the order is not defined.
        return topics.toArray(new String[0]);
    }

    void makeSubsDirty() {
        PushDeviceUtils.getPreferences(context).edit().putBoolean("subscriptionDirty", true).apply();
    }

    public void enableDeliveryTopic(boolean enabled) {
        this.deliveryTopic = enabled;
    }

    boolean deliveryTopicEnabled() {
        return deliveryTopic;
    }

    public void setEnableRealtime(boolean enabled) {
        this.enabledRealtime = enabled;
    }

    boolean isEnabledRealtime() {
        return enabledRealtime;
    }

    public boolean isEnabledPushNotification() {
        return config.isPushNotificationsEnabled();
    }

    /** The service is restarted by the system only while there is an installation to serve. */
    boolean shouldBeSticky() {
        return enabledRealtime && getInstallationId() != null;
    }

    public String getInstallationId() {
        // Whatever type the id is stored as, it is returned as a string. A missing id stays null.
        Object id = installation.getInstallationId();
        return id == null ? null : String.valueOf(id);
    }

    public String getUserId() {
        return PushDeviceUtils.readPayload(context, USER_ID_KEY).getValue();
    }

    public String getAppId() {
        return PushDeviceUtils.readPayload(context, APP_ID_KEY).getValue();
    }

    // endregion

    // region notifications

    void notifyNewMessage(PushMessage message) {
        ChabokFirebaseMessaging.sendNotification(context, activityClass, new ChabokNotification(message));
    }

    public void setNotificationHandler(NotificationHandler handler) {
        this.notificationHandler = handler;
    }

    boolean prepareNotification(ChabokNotification notification, NotificationCompat.Builder builder) {
        // With no handler, every notification is shown or opened. Otherwise the handler decides.
        return notificationHandler == null || notificationHandler.prepareNotification(notification, builder);
    }

    boolean notificationOpened(Bundle extras, ChabokNotificationAction action) {
        return notificationHandler == null || notificationHandler.notificationOpened(extras, action);
    }

    /** The activity named in the extras, else the handler's, else the one given to init. */
    Class getNotifActivityClass(Bundle extras) throws ClassNotFoundException {
        if (extras != null && extras.getString("CHABOK_NOTIFICATION_HANDLER") != null)
            return Class.forName(extras.getString("CHABOK_NOTIFICATION_HANDLER"));
        if (notificationHandler != null && notificationHandler.getActivityClass() != null)
            return notificationHandler.getActivityClass();
        return activityClass;
    }

    /** Per channel: whether its notifications alert, and with which sound (null for default). */
    public void setNotificationSettings(String channel, boolean alert, String sound) {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("alert", alert);
        settings.put("sound", sound);
        // Calling this again for the same channel replaces its settings.
        notificationSettings.put(channel, settings);
    }

    HashMap getNotificationSettings() {
        // Returns the live map, not a copy.
        return notificationSettings;
    }

    int getNotificationIcon() {
        int icon = context.getApplicationInfo().icon;
        // 0 means the app has no icon, so the library's own drawable is used instead.
        return icon != 0 ? icon : R.drawable.ic_notification;
    }

    int getNotificationIconSilhouette() {
        return getNotificationIcon();
    }

    /** The colour in the app's meta-data, as a colour resource or a colour value. */
    int getDefaultNotificationColorFromMetadata() throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        // Missing meta-data gives 0.
        int value = info.metaData == null ? 0 : info.metaData.getInt("com.lorredex.push.default_notification_color");
        try {
            // The value is first looked up as a colour resource. If there is no such resource, the
            // raw integer itself is used as the colour.
            return context.getResources().getColor(value, null);
        } catch (android.content.res.Resources.NotFoundException e) {
            return value;
        }
    }

    boolean isBadgeEnabled() {
        return ShortcutBadger.isBadgeCounterSupported(context);
    }

    int getBadge() {
        return getSharedPreferences().getInt("badge", 0);
    }

    void setBadge(int badge) {
        getSharedPreferences().edit().putInt("badge", badge).apply();
    }

    void incBadge() {
        // The count is stored even when the launcher can't show a badge.
        setBadge(getBadge() + 1);
        if (isBadgeEnabled()) ShortcutBadger.applyCount(context, getBadge());
    }

    // endregion

    // region app state

    public boolean isForeground() {
        return startedActivities > 0;
    }

    boolean isBackground() {
        return !isForeground();
    }

    /** True until one of the app's activities has started since init. */
    boolean isFreshStart() {
        return !activityStarted;
    }

    private class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            activityStarted = true;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The floor at 0 covers an activity that started before init and stops later. Without
            // it, that stop would leave the count at -1 and hide the next foreground period.
            startedActivities = Math.max(0, startedActivities - 1);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    // endregion
}
