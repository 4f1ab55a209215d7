/*
 * Receives Firebase Cloud Messaging data messages and token updates, turns them into system
 * notifications, and records what the user does with them. A message enters through
 * onMessageReceived, which filters by device id, cancel requests, silence and duplicates, then
 * schedules sendNotification on one background thread. sendNotification layers the caller's
 * values, extras and message object, reads a JSON description for channel, icons, colours,
 * buttons, images, template views, sound and badge, posts the notification and records a SHOWN
 * event. The pending intents it attaches carry marker extras that handleClickNotification uses to
 * record OPENED, DISMISSED or ACTION_TAKEN and to open a URL, broadcast the button, or start an
 * activity. Token refreshes are announced on the EventBus, and non-private topics are
 * resubscribed.
 */
package com.lorredex.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lorredex.push.notification.CollapsedNotificationBuilder;
import com.lorredex.push.notification.ExpandedNotificationBuilder;
import com.lorredex.push.service.ChabokNotificationOpenedReceiver;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import de.greenrobot.event.EventBus;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances register with the default EventBus on construction so onEvent receives
 * createNotificationEvent posts, and they unregister in onDestroy. All other work is in static
 * methods that take an explicit Context, so they also work without a service instance.
 */
public class ChabokFirebaseMessaging extends FirebaseMessagingService {

    public final static String TAG = ChabokFirebaseMessaging.class.getName();
    /**
     * Source of notification ids. Each sendNotification call pre-increments it, so the first id is
     * 1. It lives only in the process, so after a restart ids start at 1 again and notify replaces
     * any still-shown notification with the same id.
     */
    private static int notificationCounter = 0;

    /**
     * A single worker thread runs the sendNotification calls scheduled by onMessageReceived, one
     * at a time in arrival order. This keeps the blocking image downloads off the thread that
     * delivered the message.
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private EventBus eventBus = EventBus.getDefault();

    /**
     * EventBus routes createNotificationEvent to onEvent only after this registration. It is
     * paired with the unregister in onDestroy.
     */
    public ChabokFirebaseMessaging(){
        eventBus.register(this);
    }

    /**
     * Looks only at the extras Bundle when there is one, and falls back to the message's
     * notification JSON only when there are no extras. sendNotification uses the result to skip
     * applyBigText, so a big-picture style set from mediaUrl is not replaced by a big-text style.
     */
    private static boolean hasMediaUrl(ChabokNotification notification) {
        boolean hasMediaUrl = false;

        if (notification.getExtras() != null)
            hasMediaUrl = notification.getExtras().containsKey("mediaUrl");

        else if (notification.getMessage() != null) {
            PushMessage pm = notification.getMessage();
            if (pm.getNotification() != null)
                hasMediaUrl = pm.getNotification().has("mediaUrl");
        }

        return hasMediaUrl;
    }


    /**
     * Returns -1 when notif is null, has no ledColor key, or holds a blank or non-hex value. A
     * value without '#' gets one, so "ff0000" becomes "#ff0000" and parses to 0xFFFF0000, which is
     * -65536. JSON errors are printed and also give -1.
     */
    private static int parseLedColor(JSONObject notif) {

        int ledColor = -1;
        try {
            //region parse LED color
            if (notif == null)
                return ledColor;

            if (!notif.has("ledColor"))
                return ledColor;

            String customColorCode = notif.getString("ledColor");
            if (customColorCode == null || customColorCode.trim().equals(""))
                return ledColor;

            if (!customColorCode.startsWith("#"))
                customColorCode = "#" + customColorCode;

            boolean isValid = isHexColor(customColorCode);
            if (isValid)
                ledColor = Color.parseColor(customColorCode);
            //endregion
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ledColor;
    }

    /**
     * Accepts only '#' followed by exactly six or exactly three hex digits, in either case. For
     * example "#1a2B3c" and "#abc" match, while "#abcd" and "1a2b3c" do not. The pattern is
     * compiled anew on every call.
     */
    private static boolean isHexColor(String customColorCode) {
        String HEX_COLOR_REGEX = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
        if (customColorCode == null)
            return false;

        Pattern pattern = Pattern.compile(HEX_COLOR_REGEX);
        Matcher matcher = pattern.matcher(customColorCode);
        return matcher.matches();
    }

    /**
     * Classifies the intent, with dismissal taking precedence over an action button and a button
     * over a plain tap, and records the matching event. AdpPushClient.notificationOpened then
     * decides whether anything follows. A button broadcasts its id within this package and opens
     * its URL if it has one. A tap opens clickUrl if present. A tap without a URL falls through to
     * start the activity from getNotifActivityClass.
     */
    public static void handleClickNotification(Context context, Intent intent) {
        // The timestamp is taken before any work, so the event carries the moment the user acted
        // rather than the time processing finished.
        long actionTs = System.currentTimeMillis();
        boolean canStartActivity = true;
        // Only intents carrying one of the three markers are handled: the dismiss flag from
        // createDismissIntent, the button flag from addActions, or the CHABOK_NOTIFICATION flag
        // from sendNotification. Anything else, including a null intent, is logged and ignored.
        if (isDismissIntent(intent) || (intent != null && intent.getBooleanExtra("CHABOK_ACTION_BUTTON", false)) || (intent!= null && intent.hasExtra("CHABOK_NOTIFICATION"))) {
            ChabokNotificationAction action = new ChabokNotificationAction();
            if (isDismissIntent(intent)) {
                action.type = ChabokNotificationAction.ActionType.Dismissed;
                ChabokLogger.debug(ChabokLogger.className, "----> Notification dismissed "+intent.getExtras());
            } else if (intent != null && intent.getBooleanExtra("CHABOK_ACTION_BUTTON", false)) {
                action.type = ChabokNotificationAction.ActionType.ActionTaken;
                action.actionID = intent.getStringExtra("CHABOK_ACTION_ID");
                if (intent.hasExtra("CHABOK_ACTION_URL")) {
                    action.actionUrl = intent.getStringExtra("CHABOK_ACTION_URL");
                }
                ChabokLogger.debug(ChabokLogger.className, "----> User tapped on ('"+intent.getStringExtra("CHABOK_ACTION_TITLE")+"') action with id = "+action.actionID+" from the notification");
            } else {
                action.type = ChabokNotificationAction.ActionType.Opened;
                if (intent.hasExtra("clickUrl")) {
                    action.actionUrl = intent.getStringExtra("clickUrl");
                }
                ChabokLogger.debug(ChabokLogger.className, "----> Notification was tapped on");
            }

            // One JSON object serves two uses. It is posted on the EventBus with a clicked status,
            // switched to dismissed for dismissals. A copy without type and dirty is kept in
            // EventStore.
            JSONObject event = buildNotificationEvent(intent, actionTs, action);

            ChabokCommunicateEvent eventM = new ChabokCommunicateEvent(event, ChabokCommunicateStatus.ClickedNotification);
            if (action.type == ChabokNotificationAction.ActionType.Dismissed)
                eventM.status = ChabokCommunicateStatus.DismissedNotification;

            EventBus.getDefault().post(eventM);
            EventStore.setDirty(true);
            storeEvent(event);

            // The client's answer controls only what happens next. The event is already posted and
            // stored whether or not it vetoes.
            canStartActivity = AdpPushClient.get().notificationOpened(intent.getExtras(), action);

            if (canStartActivity && !isDismissIntent(intent)) {
                if (action.type == ChabokNotificationAction.ActionType.ActionTaken) {
                    // The broadcast uses the button id as its action and is limited to this app's
                    // package. It carries every extra of the tapped intent. After it, and after
                    // any URL, the method returns without starting an activity.
                    Intent broadCastActionIntent = new Intent();
                    broadCastActionIntent.setAction(action.actionID);
                    broadCastActionIntent.setPackage(context.getPackageName());
                    broadCastActionIntent.replaceExtras(intent);
                    context.sendBroadcast(broadCastActionIntent);
                    if (intent.hasExtra("CHABOK_ACTION_URL")) {
                        launchUrl(context, intent,"CHABOK_ACTION_URL", "----> Start launch action url = ");
                    }
                    return;
                }

                else if (action.type == ChabokNotificationAction.ActionType.Opened) {
                    // A tap with clickUrl opens the URL instead of the activity.
                    if (intent.hasExtra("clickUrl")) {
                        launchUrl(context, intent, "clickUrl", "----> Start launch click url = ");
                        return;
                    }
                }
            }

            else {
                // Reached for dismissals and for vetoed taps or buttons; nothing is launched.
                ChabokLogger.debug(ChabokLogger.className, "-- prevent start activity = " + !canStartActivity + " , isDismissed = " + isDismissIntent(intent));
                return;
            }


        } else {
            ChabokLogger.debug(ChabokLogger.className, "----> It's not chabok intent :/ = "+intent);
            return;
        }

        try {
            // Reached only for a plain tap without clickUrl, so intent is known to be non-null
            // here. Any failure resolving or starting the activity is printed and swallowed.
            Class activityClass = AdpPushClient.get().getNotifActivityClass(intent.getExtras());

            Intent contentIntent = new Intent(context, activityClass);
            // NEW_TASK is required because the context may not be an Activity. REORDER_TO_FRONT
            // brings an existing instance of the activity forward instead of stacking a new one.
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            ChabokLogger.debug(ChabokLogger.className, "----> Start launching activity = "+activityClass);
            context.startActivity(contentIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the presence of the fromChabok key counts; its value is never read.
     */
    public static boolean isChabokPushNotification(Bundle extras) {
        return  extras != null && extras.containsKey("fromChabok");
    }

    /**
     * Does nothing when the SDK or push is disabled, when token or context is null, or when the
     * token equals the stored deviceToken ignoring case. Otherwise it posts a DeviceToken tagged
     * with this class's canonical name on the EventBus and resubscribes topics. The stored
     * deviceToken is not written here.
     */
    public static void refreshToken(String refreshedToken, Context context) {

        if (AdpPushClient.isDisabledSdk())
            return;

        if (!AdpPushClient.get().isEnabledPushNotification())
            return;

        if (refreshedToken == null) {
            ChabokLogger.warn(TAG, "Push notification token is null. Please provide valid token");
            return;
        }

        if (context == null) {
            Log.e(TAG, "The context parameter is null in refreshToken method");
            return;
        }

        SharedPreferences pref = PushDeviceUtils.getPreferences(context);
        String deviceToken = pref.getString("deviceToken", null);
        if (refreshedToken.equalsIgnoreCase(deviceToken)) {
            ChabokLogger.info(TAG, "GOT same token, don't update installation");
            return;
        }

        ChabokLogger.debug(TAG, "FCM Registration Token is : " + refreshedToken +"\n\n");

        DeviceToken dt =  new DeviceToken(Payload.sanitize(refreshedToken));
        dt.setServiceName(ChabokFirebaseMessaging.class.getCanonicalName());
        EventBus.getDefault().post(dt);

        // Channels under "private/" are skipped. Every other subscription goes through subscribe,
        // which strips a "public/" prefix before subscribing with Firebase.
        for (String chan : AdpPushClient.get().getSubscriptions()) {
            if (!chan.startsWith("private/"))
                subscribe(chan);
        }
    }

    /**
     * Builds and posts one notification. Values come in layers, each overriding the one before:
     * the caller's title and text, then the extras Bundle, then the message object if any. Display
     * options come from a JSON object, taken from the message's notification or, without a
     * message, built from the extras. Every exception is caught and logged, so a bad payload drops
     * the notification instead of failing the caller.
     */
    public static void sendNotification(Context context, Class activityClass, final ChabokNotification notification) {
        try {
            // identify application icon
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);

            CharSequence appTitle = context.getPackageManager().getApplicationLabel(applicationInfo);

            // Stays "default" unless the channel block below chooses another id.
            String channelId = "default";
            // The caller's title (an FCM message's title, else its messageFrom) before the app's label.
            CharSequence title = notification.getTitle() != null ? notification.getTitle() : appTitle;
            CharSequence body = null;

            // The content intent goes to the opened-receiver with the CHABOK_NOTIFICATION marker,
            // which handleClickNotification reads as a plain tap.
            final Intent notificationOpenIntent = new Intent(context, ChabokNotificationOpenedReceiver.class );

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                notificationOpenIntent.setFlags(0);
            else
                notificationOpenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notificationOpenIntent.putExtra("CHABOK_NOTIFICATION", true);
            if (activityClass != null)
                notificationOpenIntent.putExtra("CHABOK_NOTIFICATION_HANDLER", activityClass.getName());

            // At this point the intent holds only the marker and handler extras. So the branch
            // below that reads an existing notificationId is not taken, and the fresh counter
            // value is both stored on the intent and passed to notify.
            int notificationId = ++notificationCounter;

            if (!notificationOpenIntent.hasExtra("notificationId"))
                notificationOpenIntent.putExtra("notificationId", notificationId);
            else {
                notificationId = notificationOpenIntent.getIntExtra("notificationId", notificationId);
            }

            String messageId = notification.getId();
            String trackId = notification.getTrackId();

            // Extras override the caller's values: messageId, trackId and title when present, and
            // body from "body" or else "message". All extras are also copied onto the open intent,
            // so the click handler and the events can read them later.
            if (notification.getExtras() != null) {
                Log.i(TAG, "Notification Extras " + Payload.sanitize(notification.getExtras().toString()));

                notificationOpenIntent.putExtras(notification.getExtras());

                if (notification.getExtras().getString("messageId") != null)
                    messageId = notification.getExtras().getString("messageId");

                if (notification.getExtras().getString("trackId") != null)
                    trackId = notification.getExtras().getString("trackId");

                if (notification.getExtras().getString("title") != null)
                    title = notification.getExtras().getString("title");

                if (notification.getExtras().getString("body") != null)
                    body = notification.getExtras().getString("body");

                else if (notification.getExtras().getString("message", null) != null)
                    body = notification.getExtras().getString("message");
            }



            String collapseKey;

            // Topic names become channel labels through getChannelLabel, so "public/news" becomes
            // "news". Without a topic the label is "default".
            if (notification.getTopicName() != null)
                collapseKey = getChannelLabel(notification.getTopicName());
            else
                collapseKey = "default";

            // A message object replaces the topic with its channel and copies its fields onto the
            // open intent. Its alert title replaces any earlier title, even when that title is
            // null. For a PushMessage, the body is the alert text when it is not blank; otherwise
            // it is the message body, which also replaces the intent's body extra.
            if (notification.getMessage() != null) {
                collapseKey = getChannelLabel(notification.getMessage().getChannel());
                notification.setTopicName(notification.getMessage().getChannel());

                notificationOpenIntent.putExtra("collapse_key", notification.getMessage().getChannel());
                notificationOpenIntent.putExtra("messageId", notification.getMessage().getId());
                notificationOpenIntent.putExtra("trackId", notification.getMessage().getTrackId());
                if (notification.getMessage().getData() != null )
                    notificationOpenIntent.putExtra("data", notification.getMessage().getData().toString());
                notificationOpenIntent.putExtra("live", notification.getMessage().isLive());
                notificationOpenIntent.putExtra("stateful", notification.getMessage().isStateful());
                notificationOpenIntent.putExtra("inapp", notification.getMessage().isInApp());
                notificationOpenIntent.putExtra("topicName", notification.getMessage().getChannel());
                notificationOpenIntent.putExtra("expireAt", notification.getMessage().getExpireAt());
                notificationOpenIntent.putExtra("receivedAt", notification.getMessage().getReceivedAt());

                if (notification.getMessage() instanceof PushMessage) {
                    notificationOpenIntent.putExtra("title", notification.getMessage().getAlertTitle());
                    notificationOpenIntent.putExtra("body", notification.getMessage().getAlertText());
                    if (notification.getMessage().getAlertText() != null && !notification.getMessage().getAlertText().trim().isEmpty())
                        body = notification.getMessage().getAlertText();
                    else {
                        notificationOpenIntent.putExtra("body", notification.getMessage().getBody());
                        body = notification.getMessage().getBody();
                    }
                }

                title = notification.getMessage().getAlertTitle();

            }

            // The id is recorded with the client before display. Later steps can still return
            // without showing anything.
            if (messageId != null) {
                AdpPushClient.get().addNotifiedMessage(messageId);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int badge = -1;
            JSONObject notif = null;

            // Only the extras path can turn on trackDelivery, through notifDelivery. With a
            // message object, the shown event is stored but never posted on the EventBus.
            boolean trackDelivery = false;
            if (notification.getMessage() != null)
                notif = notification.getMessage().getNotification();

            else if (notification.getExtras() != null) {
                // Without a message, the extras Bundle is converted to JSON so both sources are
                // read through the same keys below.
                String dataStr = bundleToJson(notification.getExtras());
                notif = new JSONObject(dataStr);
                if (notif.has("notifDelivery"))
                    trackDelivery = notif.getBoolean("notifDelivery");
            }

            // clickUrl is copied onto the open intent because handleClickNotification reads it
            // from there.
            if (notif != null && notif.has("clickUrl"))
                notificationOpenIntent.putExtra("clickUrl",notif.getString("clickUrl"));

            //region create notification channel id
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Personal default";
                // optString never returns null for a present key, so whenever androidChannelId
                // exists it replaces collapseKey and also becomes the channel name.
                if(notif != null && notif.has("androidChannelId") && (collapseKey = notif.optString("androidChannelId"))!=null)
                    channelName = collapseKey;

                if(notif != null && notif.has("androidChannelName")) {
                    channelName = notif.optString("androidChannelName");
                }

                if (collapseKey.equals(AdpPushClient.get().getInstallationId()) || collapseKey.equals("This Device"))
                    collapseKey = "default";

                // The key becomes the id only if it is not a substring of "Personal default". So
                // "news" gives channel "news", while "default", "Personal default" or an empty key
                // keep "default".
                if (!"Personal default".contains(collapseKey))
                    channelId = collapseKey;

                // -1 is passed through when no valid ledColor exists.
                final int ledColor = parseLedColor(notif);

                NotificationChannel mChannel = new NotificationChannelBuilder(channelId
                        ,context)
                        .setLightColor(ledColor)
                        .setName(channelName)
                        .setSound(getSoundName(notification)).setImportance((NotificationManager.IMPORTANCE_HIGH))
                        .build();

                // The builder's channel decides the id; a null channel leaves the computed id in
                // place.
                if(mChannel != null)
                    channelId = mChannel.getId();

            } else {
                // Below O the platform ignores channel ids, but the label is still passed to the
                // compat builder.
                channelId = collapseKey;
            }

            // Keeps the low 28 bits of the clock, giving a non-negative int from 0 to 268435455.
            // Notifications posted in different milliseconds therefore get distinct content
            // PendingIntents and do not overwrite each other's extras.
            int requestCode = (int) ((System.currentTimeMillis()) & 0xfffffff);

            PendingIntent dismissIntent = createDismissIntent(context, messageId, trackId, notificationOpenIntent.getExtras());

            PendingIntent contentIntent;
            // Android 12 and later require a mutability flag on every PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getBroadcast(context, requestCode, notificationOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getBroadcast(context, requestCode, notificationOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            // The template may arrive as a JSON string or as an object. Type 1 selects the
            // custom-view layout below, and hideLargeIcon removes the large icon from it. Parse
            // errors leave the defaults of 0 and false.
            int templateType = 0;
            boolean hideLargeIcon = false;
            try {
                if (notif != null && notif.has("template")) {
                    JSONObject template;
                    if (notif.get("template") != null && notif.get("template").getClass() == String.class) {
                        String templateStr = notif.getString("template");
                        template = new JSONObject(templateStr);
                    } else
                        template = notif.getJSONObject("template");

                    if (template != null && template.has("type"))
                        templateType = template.getInt("type");

                    if (template != null && template.has("hideLargeIcon"))
                        hideLargeIcon = template.getBoolean("hideLargeIcon");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //endregion

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker(notification.getText())
                    .setContentTitle(title)
                    .setContentText(notification.getText())
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(dismissIntent);

            // The caller's plain text is kept apart from body because the custom template views
            // show this text, not the extras or message body.
            String bodyPlain = notification.getText();

            // Body replaces the content text only when it is not blank.
            if (body != null && !body.toString().trim().equals("")) {
                builder.setContentText(body);
            }

            // This default icon is overridden later by a resolvable smallIcon name.
            int smallIcon = getNotificationIconRes();
            builder.setSmallIcon(smallIcon);
            // The app icon is the default large icon. It can be replaced first by the media image
            // when useAsLargeIcon is set, and then by a downloaded largeIcon; the last one set
            // wins.
            Bitmap largeIcon = NetworkUtils.drawableToBitmap(applicationInfo.loadIcon(context.getPackageManager()));
            builder.setLargeIcon(largeIcon);

            Bitmap expandableImage = null;
            if (notif != null) {

                //region parseBadge
                if (notif.has("androidBadge")) {
                    // Any androidBadge value, including 0, marks the badge as explicit; -1 means
                    // none was given.
                    badge = notif.getInt("androidBadge");
                }
                //endregion

                //region parse smallIcon
                if (notif.has("smallIcon")) {
                    String iconStr = notif.getString("smallIcon");
                    if (iconStr != null && !iconStr.trim().isEmpty()) {
                        // A zero id means the name did not resolve, so the default icon stays.
                        int resId = resolveDrawableId(iconStr, context);
                        if (resId != 0)
                            builder.setSmallIcon(resId);
                    }
                }
                //endregion

                //region parse LED color
                if (notif.has("ledColor")) {
                    // Lights blink 300 ms on and 3000 ms off in the parsed colour.
                    final int color = parseLedColor(notif);
                    if (color != -1)
                        builder.setLights(color, 300, 3000);
                }
                //endregion

                //region parse actions
                if (notif.has("actions")) {
                    // Actions, like template, may arrive as a JSON string or as an array.
                    JSONArray actions = null;
                    if (notif.get("actions").getClass() == String.class) {
                        String actionsStr = notif.getString("actions");
                        actions = new JSONArray(actionsStr);
                    } else
                        actions = notif.getJSONArray("actions");
                    if (actions != null)
                        addActions(builder, actions , context, messageId, trackId, notificationOpenIntent.getExtras());
                }
                //endregion

                //region downloadBitmaps
                if (notif.has("mediaUrl")) {
                    String mediaUrl = notif.getString("mediaUrl");
                    if (mediaUrl != null && !mediaUrl.trim().isEmpty()) {
                        // downloadBitmap blocks, so the download runs on whatever thread called
                        // sendNotification. A failed download leaves no picture style.
                        expandableImage = downloadBitmap(mediaUrl);
                        if (expandableImage != null) {
                            final NotificationCompat.BigPictureStyle large = new NotificationCompat.BigPictureStyle()
                                    .bigPicture(expandableImage);

                            // The expanded picture view repeats the title and shows the body as
                            // its summary.
                            if (title != null)
                                large.setBigContentTitle(title);

                            if (body != null)
                                large.setSummaryText(body);

                            builder.setStyle(large);

                            if (notif.has("useAsLargeIcon") && notif.getBoolean("useAsLargeIcon"))
                                builder.setLargeIcon(expandableImage);
                        }
                    }
                }

                //endregion

                //region parse color
                if (notif.has("color")) {
                    // A colour gets a '#' if it lacks one and is applied only if it passes
                    // isHexColor. With no color key, the client's default colour is used instead,
                    // and a failure reading it is ignored.
                    String color = notif.getString("color");

                    if (color != null && !color.trim().isEmpty()) {
                        if (!color.startsWith("#"))
                            color = "#" + color;

                        boolean isColor = isHexColor(color);

                        if (isColor)
                            builder.setColor(Color.parseColor(color));
                    }
                } else {
                    try {
                        builder.setColor(AdpPushClient.get().getDefaultNotificationColorFromMetadata());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //endregion

                //region parse largeIcon
                if (notif.has("largeIcon")) {
                    // A downloaded largeIcon overrides both the app icon and any media image used
                    // as the large icon.
                    String largeIconUrl = notif.getString("largeIcon");

                    if (largeIconUrl != null && !largeIconUrl.trim().isEmpty()) {
                        Bitmap largeIconBmp = downloadBitmap(largeIconUrl);
                        if (largeIconBmp != null)
                            builder.setLargeIcon(largeIconBmp);
                    }
                }
                //endregion

                //region groupKey
                if (notif.has("groupKey"))
                    builder.setGroup(notif.getString("groupKey"));
                //endregion

                //region groupSummery
                if (notif.has("groupSummery"))
                    builder.setGroupSummary(notif.getBoolean("groupSummery"));
                //endregion
            }
            // Per-topic settings, keyed by the topic name set above, override the alert flag and,
            // when present, the sound. The alert value is parsed from its string form, so only
            // "true" in any case enables it.
            final HashMap notificationSettings = AdpPushClient.get().getNotificationSettings();
            if (notificationSettings != null && notificationSettings.containsKey(notification.getTopicName())) {
                notification.setAlert(Boolean.parseBoolean(((HashMap)notificationSettings.get(notification.getTopicName())).get("alert").toString()));
                if (((HashMap)notificationSettings.get(notification.getTopicName())).get("sound") != null)
                    notification.setSound((String)((HashMap)notificationSettings.get(notification.getTopicName())).get("sound"));
            }

            else if (notificationSettings != null)
                ChabokLogger.debug(TAG, "No Notification settings? " + Arrays.toString(notificationSettings.keySet().toArray()) + ", " + notification.getTopicName());
            else
                ChabokLogger.debug(TAG, "No Notification settings = null " + Payload.sanitize(notification.getTopicName()));

            // Sound is set only when alerts are on. getSoundUri returns null for the names "null"
            // and "nil", and then no sound is set on the builder.
            if (notification.isAlert()) {
                Uri soundUri = getSoundUri(notification, context);
                if (soundUri != null)
                    builder.setSound(soundUri);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Public visibility shows the full content on the lock screen.
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // The big-text style is skipped when a mediaUrl exists, so it cannot replace the
            // big-picture style.
            if (!hasMediaUrl(notification))
                applyBigText(notification, builder);

            // Template type 1 replaces the standard layout with custom collapsed and expanded
            // views, both built from the builder's colour, the title and the plain text.
            if (templateType == 1) {
                try {
                    CollapsedNotificationBuilder collapsedNotificationBuilder = new CollapsedNotificationBuilder(context).setColor(builder.getColor()).setTitle(title).setBody(bodyPlain);
                    ExpandedNotificationBuilder expandedNotificationBuilder = new ExpandedNotificationBuilder(context).setColor(builder.getColor()).setTitle(title).setBody(bodyPlain).setImage(expandableImage);

                    // In both branches the builder's own large icon is cleared, because the custom
                    // views carry their own.
                    if (hideLargeIcon) {
                        collapsedNotificationBuilder.setLargeIcon(null);
                        expandedNotificationBuilder.setLargeIcon(null);
                        builder.setLargeIcon((Bitmap) null);
                    } else {
                        collapsedNotificationBuilder.setLargeIcon(largeIcon);
                        expandedNotificationBuilder.setLargeIcon(largeIcon);
                        builder.setLargeIcon((Bitmap) null);
                    }

                    // Up to Android M the style is removed and the builder's actions are handed to
                    // the custom views to draw. From N on, the decorated style lets the system
                    // draw the header and actions around the custom views.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        builder.setStyle(null);

                        collapsedNotificationBuilder.setActions(builder.mActions);
                        expandedNotificationBuilder.setActions(builder.mActions);
                    } else {
                        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    }

                    // The same collapsed view serves as both the normal and the heads-up content.
                    RemoteViews normalView = collapsedNotificationBuilder.build();
                    builder.setCustomContentView(normalView);
                    builder.setCustomHeadsUpContentView(normalView);
                    builder.setCustomBigContentView(expandedNotificationBuilder.build());
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            // The client may change the builder or veto the notification. When it returns false,
            // nothing is shown, the badge is unchanged and no event is recorded.
            if (AdpPushClient.get().prepareNotification(notification, builder)) {
                final Notification n = builder.build();

                try {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        if (n.contentView != null) {
                            n.contentView.setViewVisibility(0, View.GONE);
                            n.contentView.setViewVisibility(0, View.GONE);
                            n.contentView.setViewVisibility(0, View.GONE);
                        }

                        if (n.bigContentView != null) {
                            n.bigContentView.setViewVisibility(0, View.GONE);
                            n.bigContentView.setViewVisibility(0, View.GONE);
                            n.bigContentView.setViewVisibility(0, View.GONE);
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                // An explicit badge is stored and, if badges are enabled, applied to the launcher
                // icon. Without one, the badge is incremented only while the app is in the
                // background.
                if (badge > -1) {
                    AdpPushClient.get().setBadge(badge);

                    if (AdpPushClient.get().isBadgeEnabled())
                        ShortcutBadger.applyNotification(context, n, AdpPushClient.get().getBadge());
                } else if (AdpPushClient.get().isBackground()) {
                    AdpPushClient.get().incBadge();
                }
                // FLAG_AUTO_CANCEL is forced on the built notification whatever
                // prepareNotification did to the builder.
                n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(notificationId, n);
                // The shown event is built from the open intent, so it carries the same messageId
                // and trackId a later tap will report.
                JSONObject event = buildShownEvent(notificationOpenIntent, System.currentTimeMillis());
                if (trackDelivery) {
                    ChabokCommunicateEvent eventM = new ChabokCommunicateEvent(event, ChabokCommunicateStatus.ShownNotification);
                    EventBus.getDefault().post(eventM);
                }

                storeEvent(event);
                EventStore.setDirty(true);
            }

        } catch (Exception e) {
            ChabokLogger.logException(TAG, "Error notifying user ", e);
        }
    }

    /**
     * Runs on the AsyncTask thread pool. A "public/" prefix is removed: "public/news" splits into
     * "" and "news", giving "news", while "news" stays "news". A topic equal to "default" in any
     * case is mapped to a fixed topic name. The returned Firebase task is not awaited, and the
     * result is always true.
     */
    public static void subscribe(final String topic) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;

                String pushTopic = null;
                String[] publicSplit = topic.split("public/");
                if (publicSplit.length == 2)
                    pushTopic = publicSplit[1];

                else
                    pushTopic = publicSplit[0];


                if (pushTopic.equalsIgnoreCase("default"))
                    pushTopic = "chabok";

                FirebaseMessaging.getInstance().subscribeToTopic(pushTopic);
                return result;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies the same topic mapping as subscribe, so an unsubscribe reaches the same Firebase
     * topic. Exceptions are logged, and the result is always true.
     */
    public static void unsubscribe(final String topic) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;

                try {

                    String pushTopic = null;
                    String[] publicSplit = topic.split("public/");
                    if (publicSplit.length == 2)
                        pushTopic = publicSplit[1];

                    else
                        pushTopic = publicSplit[0];

                    if (pushTopic.equalsIgnoreCase("default"))
                        pushTopic = "chabok";


                    FirebaseMessaging.getInstance().unsubscribeFromTopic(pushTopic);
                } catch (Exception e) {
                    ChabokLogger.logException(TAG, "Error subscribing to firebase", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Unregistering before the superclass teardown stops EventBus from delivering events to a
        // destroyed service.
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers this by its onEvent method name. canNotify is only logged; cancelled
     * events are ignored. Otherwise the title falls back to messageFrom, and the badge adds the
     * stored androidUnseenBadge to the message's androidBadge, so 2 stored plus "3" gives 5. The
     * notification is posted on the calling thread.
     */
    public void onEvent(createNotificationEvent event) {
        Log.w(TAG, "Should? Notify FCM message (canNotify,isCanceled): " + event.canNotify() +"," + event.isCanceled());
        if (!event.isCanceled()) {
            //region Notify user
            String title = event.getIntent().getExtras().getString("title");
            if (title == null) {
                title = event.getIntent().getExtras().getString("messageFrom");
            }
            String messageId = event.getIntent().getExtras().getString("messageId");
            String message = event.getIntent().getExtras().getString("message");
            int androidBadge = Integer.parseInt(event.getIntent().getExtras().getString("androidBadge", "0"));
            SharedPreferences pref = PushDeviceUtils.getPreferences(getApplicationContext());
            androidBadge = pref.getInt("androidUnseenBadge", 0) + androidBadge;
            ChabokNotification notification = new ChabokNotification(messageId, title, message, androidBadge, event.getIntent().getExtras());
            sendNotification(this, event.getHandler().getActivityClass(), notification);
            //endregion
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Delegates to the static handler with the application context, so the same path serves
        // callers outside this service.
        onMessageReceived(remoteMessage, getApplicationContext());
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The application context is used so the token handling does not hold on to the service.
        refreshToken(s, getApplicationContext());
    }

    public static boolean isChabokPushNotification(Map<String, String> data) {
        return data != null && data.containsKey("fromChabok");
    }

    /**
     * Ignores the message when the SDK or push is disabled, the context is null, the deviceId
     * names another installation, or the message is silent or already seen. Cancel requests are
     * handled immediately. Everything else is wrapped in a notification whose building is
     * scheduled on the single worker thread.
     */
    public static void onMessageReceived(RemoteMessage remoteMessage, Context context) {
        if (AdpPushClient.isDisabledSdk())
            return;

        if (!AdpPushClient.get().isEnabledPushNotification())
            return;

        String from = remoteMessage.getFrom();

        Map<String, String> data = remoteMessage.getData();

        ChabokLogger.debug(TAG, "Received FCM Notification for " + from + " \n\n Data : " + data);

        if (context == null) {
            Log.e(TAG, "The context parameter is null in onMessageReceived method");
            return;
        }

        // A deviceId limits the message to one installation; comparison ignores case. Messages
        // without it go to every device.
        String recpDev = data.get("deviceId");
        if (recpDev != null) {
            String currentDevId = AdpPushClient.get().getInstallationId();
            if (!recpDev.equalsIgnoreCase(currentDevId)) {
                ChabokLogger.warn(TAG, "Ignoring FCM, unmatched deviceId " + recpDev + " != " + currentDevId);
                return;
            }
        }

        // A value of -1 clears all of this app's notifications; any other number cancels the
        // notification with that id, matching ids from notificationCounter. A non-numeric value is
        // caught and ignored, and the message is consumed either way.
        if (data.containsKey("cancelNotif")) {
            //region Cancel Notification
            try {
                int notificationId = Integer.parseInt(data.get("cancelNotif"));
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    if (notificationId == -1) {
                        mNotificationManager.cancelAll();
                    } else
                        mNotificationManager.cancel(notificationId);

                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return;
            //endregion
        }

        String pushPayload = data.get("push");

        String text = data.get("message");
        String title = data.get("title");
        // With neither a non-empty message nor a non-empty title nothing is shown. The data,
        // including any push payload, is not processed further.
        if ((text == null || text.equalsIgnoreCase("")) && (title == null || title.equalsIgnoreCase(""))) {
            ChabokLogger.info(TAG, "Silent FCM, no title or text");
            return;
        }

        final String messageId = data.get("messageId");
        // A message id already in the service cache was delivered through another path, so this
        // copy is dropped.
        if (messageId != null && PushServiceManager.isCached(messageId)) {
            ChabokLogger.info(TAG, "MessageId already received, Swallow FCM!");
            return;
        }

        // Builds the key "app/<appId>/user/<userId>/<collapse_key>", which prefixes the pending
        // in-app entry stored below.
        final String topic = "app/" + AdpPushClient.get().getAppId() + "/user/" + AdpPushClient.get().getUserId() + "/" + data.get("collapse_key");
        final String push = pushPayload;

        if (title == null) {
            title = data.get("messageFrom");
        }

        int androidBadge = 0;

        if (data.get("androidBadge") != null)
            androidBadge = Integer.parseInt(data.get("androidBadge"));

        // A non-numeric androidBadge throws here, outside the try, so the message is not handled.
        final ChabokNotification notification = new ChabokNotification(messageId, title, text, androidBadge, data);

        String trackId = data.get("trackId");
        if (trackId != null)
            notification.setTrackId(trackId);

        // The raw collapse_key is the topic; sendNotification converts it to a channel label.
        notification.setTopicName(data.get("collapse_key"));
        Bundle extras = notification.getExtras();

        try {
            // Repeats the cache check and also asks the client whether this id was already
            // notified.
            if (messageId != null && (PushServiceManager.isCached(messageId) || AdpPushClient.hasNotified(messageId))) {
                Log.w(TAG, "Don't notify, messageId already delivered!");
                return;
            }

            // A ClassNotFoundException from this lookup ends handling without a notification. Any
            // other exception posts the notification immediately on this thread, with no handler
            // class.
            final Class activityClass = AdpPushClient.get().getNotifActivityClass(extras);
            Runnable runner = new Runnable() {
                @Override
                public void run() {

                    //region Creating message and check for duplicate!
                    if (push != null) {
                        ChabokLogger.warn(TAG, "We have push payload... handle as a new chabok in-app message!!");

                        Set<String> pendingInApps = PushDeviceUtils.getPreferences(context).getStringSet("pendingInAppMsgs", null);
                        if (pendingInApps == null) {
                            pendingInApps = new HashSet<>();
                        }

                        pendingInApps.add(topic +  "_BAHDRPA_" + push);

                        PushDeviceUtils.getPreferences(context).edit().putStringSet("pendingInAppMsgs", new HashSet<String>(Arrays.asList(pendingInApps.toArray(new String[pendingInApps.size()])))).apply();
                    }
                    //endregion

                    sendNotification(context, activityClass, notification);
                }
            };

            // A zero delay on the single-thread scheduler still moves sendNotification off the
            // calling thread and keeps notifications in order.
            scheduler.schedule(runner, 0, TimeUnit.SECONDS);


        } catch (ClassNotFoundException e) {
            Log.e(TAG, "cannot send notification when no subscriber for Intents", e);
        } catch (Exception e) {
            Log.e(TAG, "Error handling FCM ", e);
            sendNotification(context, null, notification);
        }
    }

    /**
     * Examples: null gives "UNKNOWN", "public/news" gives "news", "private/<installId>" gives
     * "This Device", "private/x" or "<userId>/x" gives "Personal x", and "news" gives "news". The
     * installation check comes first, so it wins even under a private prefix.
     */
    static String getChannelLabel(String topic) {
        if (topic == null)
            return "UNKNOWN";

        String[] split = topic.split("/");
        String installId = AdpPushClient.get().getInstallationId();
        String userId = AdpPushClient.get().getUserId();

        if (split.length > 1) {
            if (split[0].contentEquals("public"))
                return split[1];

            if (installId != null && split[1].contentEquals(installId))
                return "This Device";

            if (split[0].contentEquals("private") || (userId != null && split[0].contentEquals(userId)))
                return "Personal " + split[1];
        }

        return split[0];
    }

    /**
     * Get sound to custom notification sound. Return default notification sound
     * URI if none was set.
     **/
    private static Uri getSoundUri(ChabokNotification notification, Context context) {
        // The name arrives with any file extension stripped, which is what resource lookup needs.
        String sound = getSoundName(notification);

        if (sound != null && (sound.contentEquals("null") ||
                sound.contentEquals("nil"))) {
            return null;
        }

        Resources resources = context.getResources();
        // A name found in res/raw becomes an android.resource URI. Otherwise, including when no
        // sound is set, the device's default notification ringtone is used.
        int soundResourceId = sound != null ? resources.getIdentifier(sound, "raw", context.getPackageName()) : 0;
        return soundResourceId != 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound) : RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Strips the file extension MimeTypeMap finds, so "ding.mp3" becomes "ding". A name without an
     * extension, such as "ding", is returned as it is, and null or empty gives null.
     */
    private static String getSoundName(ChabokNotification notification) {
        String sound = notification.getSound();

        if (sound == null || sound.isEmpty())
            return null;

        String soundExt = MimeTypeMap.getFileExtensionFromUrl(notification.getSound());

        if (soundExt == null || soundExt.equals(""))
            return sound;

        sound = sound.replace("." + soundExt, "");

        return sound;
    }

    /**
     * Copies the event through a string round-trip so that removing type and dirty leaves the
     * posted EventBus object intact. A JSON error skips storing.
     */
    private static void storeEvent(JSONObject event) {
        try {
            JSONObject store = new JSONObject(event.toString());
            store.remove("type");
            store.remove("dirty");

            EventStore.addEvent(store);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The big text is the extras' body when that key exists, otherwise the message notification's
     * body, otherwise the plain text. Setting it also raises the priority to maximum. Any error
     * leaves the builder unchanged.
     */
    private static void applyBigText(ChabokNotification notification, NotificationCompat.Builder builder) {
        try {
            String bigText = notification.getText();

            if (notification.getExtras() != null) {
                Bundle extras = notification.getExtras();

                if (extras.containsKey("body")) {
                    bigText = extras.getString("body");
                }
            } else if (notification.getMessage() != null) {
                PushMessage pm = notification.getMessage();

                if (pm.getNotification() != null && pm.getNotification().has("body")) {
                    bigText = pm.getNotification().getString("body");
                }
            }

            if (bigText != null) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_MAX);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The action set here keeps this PendingIntent apart from the content intent with the same
     * request code. Notification extras are added after messageId and trackId, so matching keys in
     * them win.
     */
    private static PendingIntent createDismissIntent(Context mContext, String messageId, String trackId, Bundle notificationExtras) {
        Intent dismissIntent = new Intent(mContext, ChabokNotificationOpenedReceiver.class);
        dismissIntent.setAction("CHABOK_DISMISS_NOTIFICATION");
        dismissIntent.putExtra("CHABOK_DISMISS_NOTIFICATION", true);
        dismissIntent.putExtra("messageId", messageId);
        dismissIntent.putExtra("trackId", trackId);

        if (notificationExtras != null) {
            dismissIntent.putExtras(notificationExtras);
        }


        // Same 28-bit clock mask as the content intent, which is made in the same millisecond and
        // so gets the same code: the action is what keeps the two apart.
        int requestCode = (int) ((System.currentTimeMillis()) & 0xfffffff);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(mContext, requestCode, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(mContext, requestCode, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }


    /**
     * Each value is put as the object it is. Keys that JSONObject rejects are skipped silently.
     */
    private static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
            }
        }
        return json.toString();
    }

    /**
     * Entries need a non-blank id and title; others are skipped. Each valid entry becomes a
     * broadcast to the opened-receiver carrying the button marker, id, title, optional url, ids
     * and the notification extras. The request code is the array index and the action is the id,
     * so buttons of one notification stay distinct. A button with the same index and id from an
     * earlier notification matches the same PendingIntent, and FLAG_UPDATE_CURRENT replaces its
     * extras.
     */
    private static void addActions(NotificationCompat.Builder builder, JSONArray actions, Context context, String messageId, String trackId, Bundle extras) throws JSONException {
        if (actions != null) {

            for (int i=0;i<actions.length();i++) {
                JSONObject action = actions.getJSONObject(i);

                String actionId = "";
                String actionTitle = "";
                int icon = 0;

                if (action.has("id"))
                    actionId = action.getString("id");

                if (action.has("title"))
                    actionTitle = action.getString("title");

                // An unresolved icon stays 0, and the button is shown without an icon.
                if (action.has("icon"))
                    icon = resolveDrawableId(action.getString("icon"), context);

                if (!actionTitle.trim().isEmpty() && !actionId.trim().isEmpty()) {

                    Intent intent = new Intent(context, ChabokNotificationOpenedReceiver.class);
                    intent.putExtra("CHABOK_ACTION_BUTTON", true);
                    intent.putExtra("CHABOK_ACTION_ID", actionId);
                    intent.putExtra("CHABOK_ACTION_TITLE", actionTitle);

                    if (action.has("url")) {
                        intent.putExtra("CHABOK_ACTION_URL", action.getString("url"));
                    }

                    if (messageId != null) {
                        intent.putExtra("messageId", messageId);
                    }

                    if (trackId != null) {
                        intent.putExtra("trackId", trackId);
                    }

                    // Add call to action payload if available

                    if (extras != null) {
                        // Notification extras are added after the button's own messageId and
                        // trackId, so matching keys in them replace those values.
                        intent.putExtras(extras);
                    }

                    intent.putExtra("action_button", true);
                    intent.setAction(actionId);

                    PendingIntent openIntent;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        openIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    else
                        openIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);



                    builder.addAction(icon, actionTitle, openIntent);
                }
            }
        }


    }

    /**
     * Looks the trimmed name up as a drawable in this app's package and returns 0 when it is not
     * found. matches tests the whole string, so only a name that is exactly one digit, such as
     * "5", is turned away before the lookup.
     */
    private static int resolveDrawableId(String iconStr, Context context) {

        if (iconStr == null)
            return 0;

        iconStr = iconStr.trim();
        boolean isPackage = iconStr == null || iconStr.matches("^[0-9]") == false;
        boolean isNotEntryName = isPackage == false;
        if (isNotEntryName)
            return 0;

        int icon = 0;
        Resources resources = context.getResources();
        if (resources != null)
        {
            final String packageName = context.getPackageName();
            if (packageName != null) {
                icon = resources.getIdentifier(iconStr, "drawable", context.getPackageName());

            }
        }

        return icon;
    }

    private static int getNotificationIconRes() {
        // From Lollipop on, the silhouette icon is used for the status bar instead of the
        // full-colour icon.
        boolean isUseMonochromeIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isUseMonochromeIcon ? AdpPushClient.get().getNotificationIconSilhouette() : AdpPushClient.get().getNotificationIcon();
    }

    private static Bitmap downloadBitmap(String urlString) {
        try {

            Pattern pattern = Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$");
            Matcher matcher = pattern.matcher(urlString);
            boolean isUrl = matcher.find();
            if (!isUrl)
                return null;

            URL url = new URL(urlString);
            // The connection is cast to HttpsURLConnection, so only https URLs reach connect();
            // any other gives no image. The download blocks the calling thread.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setSSLSocketFactory(new TlsSocketFactory());
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // The stream and connection are closed even when decoding fails.
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    static boolean isDismissIntent(Intent intent) {
        // A null intent counts as not a dismissal.
        return intent != null && intent.getBooleanExtra("CHABOK_DISMISS_NOTIFICATION", false);
    }

    private static JSONObject buildShownEvent(Intent intent, long actionTs) {
        // A null action marks the event as SHOWN.
        return buildNotificationEvent(intent, actionTs, null);
    }

    /**
     * Puts type 1, actionTs and, when present, msgId and trackId from the intent extras.
     * actionType is SHOWN without an action, else OPENED, DISMISSED or ACTION_TAKEN; a button adds
     * its actionId. JSON errors are printed and return what was built so far.
     */
    private static JSONObject buildNotificationEvent(Intent intent, long actionTs, ChabokNotificationAction notifAction) {

        JSONObject event = new JSONObject();

        try {
            //type and timestamp
            event.put("type", 1);
            event.put("actionTs", actionTs);

            // messageId and trackId if available
            String messageId = intent.getExtras().getString("messageId", null);
            ChabokLogger.debug(TAG, "-- MessageId is " + messageId);

            if (messageId != null)
                event.put("msgId", messageId);

            String trackId = intent.getExtras().getString("trackId");
            ChabokLogger.debug(TAG, "-- trackId is " + trackId);

            if (trackId != null)
                event.put("trackId", trackId);

            if (notifAction == null)
                event.put("actionType", "SHOWN");

            else {
                // actionId if any
                String actionId = notifAction.actionID;
                if (actionId != null)
                    event.put("actionId", actionId);

                // action type
                if (notifAction.type == ChabokNotificationAction.ActionType.Opened)
                    event.put("actionType", "OPENED");

                else if (notifAction.type == ChabokNotificationAction.ActionType.Dismissed)
                    event.put("actionType", "DISMISSED");

                else if (notifAction.type == ChabokNotificationAction.ActionType.ActionTaken)
                    event.put("actionType", "ACTION_TAKEN");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return event;
    }

    private static void launchUrl(Context context, Intent intent, String key, String message) {
        try {
            String url = intent.getStringExtra(key);

            if (!url.contains("://"))
                url = "http://" + url;

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed for a non-Activity context. NEW_DOCUMENT with MULTIPLE_TASK opens
            // the viewer in a separate task each time, and NO_HISTORY keeps it out of the back
            // stack once the user leaves it.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);


            viewIntent.setData(Uri.parse(url));
            ChabokLogger.debug(ChabokLogger.className, message + url);
            context.startActivity(viewIntent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
