/*
 * Drives ChabokFirebaseMessaging with data messages under Robolectric, and checks the
 * notifications that appear, what is stored and posted, and what their intents do when fired.
 * receive builds a message from key/value pairs. The notification and its stored SHOWN event
 * appear on another thread, so shown waits until both exist. fire sends a PendingIntent and runs
 * the main looper so its receiver acts. Every ChabokCommunicateEvent posted on the default
 * EventBus lands in posted through Recorder, which is registered before each test.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.lorredex.push.notification.CollapsedNotificationBuilder;
import com.lorredex.push.notification.ExpandedNotificationBuilder;
import com.lorredex.push.notification.NotificationActionViews;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/** FCM messages through ChabokFirebaseMessaging, the notifications they show, and taps on them. */
public class FcmNotificationTest extends PushTestBase {
    /**
     * Two buttons: buy carries a URL and later does not, which the action-button test relies on.
     */
    static final String RICH_ACTIONS = "[{\"id\":\"buy\",\"title\":\"Buy\",\"url\":\"https://example.com/buy\"},{\"id\":\"later\",\"title\":\"Later\"}]";

    ChabokFirebaseMessaging service;
    /**
     * A copy-on-write list, so the test can read it while posts may still arrive.
     */
    final List<ChabokCommunicateEvent> posted = new CopyOnWriteArrayList<>();

    /**
     * Public, with a public onEvent, so EventBus can find the handler by name.
     */
    public class Recorder {
        public void onEvent(ChabokCommunicateEvent event) {
            posted.add(event);
        }
    }

    @Before
    public void createService() {
        // A real service instance whose onMessageReceived is called directly, as FCM would call
        // it.
        service = Robolectric.buildService(ChabokFirebaseMessaging.class).create().get();
        EventBus.getDefault().register(new Recorder());
    }

    NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void receive(String... kv) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value; an odd count throws on the missing last value.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        service.onMessageReceived(new RemoteMessage("sender", data));
    }

    StatusBarNotification find(String title) {
        // String.valueOf turns a missing title into the text "null". Only a notification with a
        // matching title is returned, otherwise null.
        for (StatusBarNotification sbn : nm().getActiveNotifications())
            if (title.equals(String.valueOf(sbn.getNotification().extras.getCharSequence(NotificationCompat.EXTRA_TITLE))))
                return sbn;
        return null;
    }

    /** The notification with the title, once its SHOWN event, stored after it on the builder's thread, is there too. */
    StatusBarNotification shown(String title, String msgId) throws InterruptedException {
        await(() -> find(title) != null && storedShown(msgId));
        return find(title);
    }

    static boolean storedShown(String msgId) {
        // An event matches only when both its msgId and a SHOWN actionType agree.
        JSONArray events = EventStore.getEvents();
        for (int i = 0; i < events.length(); i++)
            if (msgId.equals(events.optJSONObject(i).optString("msgId")) && "SHOWN".equals(events.optJSONObject(i).optString("actionType")))
                return true;
        return false;
    }

    Notification showRich(String messageId) throws InterruptedException {
        // The colour and LED strings are hex RGB, checked below as Color.RED and Color.GREEN.
        // clickUrl has no scheme.
        receive("title", "Sale", "message", "Half price", "messageId", messageId, "collapse_key", "promo",
                "androidChannelName", "offers", "color", "FF0000", "ledColor", "00FF00", "androidBadge", "3",
                "clickUrl", "example.com/sale", "actions", RICH_ACTIONS, "template", "{\"type\":1}");
        return shown("Sale", messageId).getNotification();
    }

    /** Sends the PendingIntent as the system would, and lets the receiver run. */
    Intent fire(PendingIntent pi) throws Exception {
        // The looper must run after send, or the receiver behind a broadcast PendingIntent would
        // not have acted yet. Null comes back when no activity was started.
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    JSONObject lastStored() throws Exception {
        // Stored events are kept as a JSON array in the notificationEvents preference, newest
        // last. An empty array makes getJSONObject(-1) throw.
        JSONArray events = new JSONArray(app.getSharedPreferences("PREFS1", Context.MODE_PRIVATE).getString("notificationEvents", "[]"));
        return events.getJSONObject(events.length() - 1);
    }

    static View apply(RemoteViews views, Context context) {
        // Inflates the RemoteViews under a throwaway FrameLayout so the real views can be
        // searched.
        return views.apply(context, new FrameLayout(context));
    }

    /** The view's text, after checking that it and every parent up to root are visible. */
    static CharSequence visibleText(View root, int id) {
        View view = root.findViewById(id);
        // Climbs from the view up to root itself and stops at root's parent, so a hidden container
        // also fails the check.
        for (View v = view; v != root.getParent(); v = (View) v.getParent())
            assertEquals(View.VISIBLE, v.getVisibility());
        return ((TextView) view).getText();
    }

    @Test
    public void plainMessageShowsNotificationAndKeepsInAppPayload() throws Exception {
        // collapse_key names the channel. The push field is a payload kept for showing inside the
        // app later.
        receive("title", "Hello", "message", "World", "messageId", "plain-1", "collapse_key", "news", "push", "{\"inapp\":1}");
        Notification n = shown("Hello", "plain-1").getNotification();

        assertEquals("World", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // The message also becomes the big text, shown when the notification is expanded.
        assertEquals("World", n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        assertEquals("news", n.getChannelId());
        assertNotNull(nm().getNotificationChannel("news"));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        // The pending in-app entry starts with the app and user path, includes the collapse key,
        // and ends with the push payload.
        assertTrue(PushDeviceUtils.getPreferences(app).getStringSet("pendingInAppMsgs", null)
                .contains("app/" + client.getAppId() + "/user/" + client.getUserId() + "/news_BAHDRPA_{\"inapp\":1}"));
        assertEquals("SHOWN", lastStored().getString("actionType"));
        assertEquals("plain-1", lastStored().getString("msgId"));
    }

    @Test
    public void richMessageSetsColourChannelBadgeActionsAndTemplateViews() throws Exception {
        Notification n = showRich("rich-1");

        assertEquals(Color.RED, n.color);
        NotificationChannel channel = nm().getNotificationChannel(n.getChannelId());
        assertEquals("promo", channel.getId());
        // The channel takes its id from collapse_key and its name from androidChannelName, with
        // the first letter in upper case.
        assertEquals("Offers", channel.getName().toString());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.GREEN, channel.getLightColor());
        // androidBadge sets the client's badge count.
        assertEquals(3, client.getBadge());
        assertEquals(2, n.actions.length);
        assertEquals("Buy", n.actions[0].title.toString());
        assertEquals("Later", n.actions[1].title.toString());

        // Template 1: custom collapsed and heads-up views, and an expanded one that shows the text.
        assertSame(n.contentView, n.headsUpContentView);
        assertEquals("Sale", visibleText(apply(n.contentView, app), R.id.not_coll_title).toString());
        View big = apply(n.bigContentView, app);
        assertEquals("Sale", visibleText(big, R.id.not_final_title).toString());
        assertEquals("Half price", visibleText(big, R.id.not_final_body).toString());
    }

    @Test
    public void templateBuildersInflateTheirViews() {
        View collapsed = apply(new CollapsedNotificationBuilder(app).setTitle("Only a title").build(), app);
        assertEquals("Only a title", visibleText(collapsed, R.id.not_coll_title).toString());

        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        View expanded = apply(new ExpandedNotificationBuilder(app).setTitle("T").setBody("B").setImage(image).build(), app);
        assertEquals("T", visibleText(expanded, R.id.not_final_title).toString());
        // Setting an image makes the image view visible.
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.not_final_image).getVisibility());

        NotificationCompat.Action buy = new NotificationCompat.Action(R.drawable.ic_notification, "Buy", null);
        // The action's pending intent is null here, since only the button's layout and title are
        // checked.
        assertEquals("Buy", visibleText(apply(NotificationActionViews.buildActionView(buy, Color.RED, app), app), R.id.action_text).toString());
    }

    @Test
    public void plainHttpImageAndEmptyChannelNameStillShowTheNotification() throws Exception {
        // An http (not https) mediaUrl adds no picture, but the notification is still shown.
        receive("title", "Http image", "message", "a", "messageId", "img-1", "mediaUrl", "http://media.example/a.png");
        assertFalse(shown("Http image", "img-1").getNotification().extras.containsKey(NotificationCompat.EXTRA_PICTURE));
        receive("title", "No name", "message", "b", "messageId", "chan-1", "collapse_key", "alerts", "androidChannelName", "");
        // An empty channel name falls back to the channel id, alerts.
        assertEquals("alerts", nm().getNotificationChannel(shown("No name", "chan-1").getNotification().getChannelId()).getName().toString());
    }

    @Test
    public void cancelsAndIgnoresOtherDeviceSilentAndDuplicateMessages() throws Exception {
        receive("title", "First", "message", "a", "messageId", "dup-1");
        int first = shown("First", "dup-1").getId();
        receive("title", "Second", "message", "b", "messageId", "dup-2");
        shown("Second", "dup-2");

        // A deviceId naming another device, a payload with silent set, and a repeated messageId
        // must each show nothing.
        receive("title", "Other device", "message", "c", "messageId", "dup-3", "deviceId", "someone-else");
        receive("messageId", "dup-4", "push", "{\"silent\":1}");
        receive("title", "First again", "message", "a", "messageId", "dup-1");
        receive("title", "Third", "message", "d", "messageId", "dup-5");
        shown("Third", "dup-5");
        // Only Third is awaited. The count then expects First, Second and Third, and none of the
        // three messages before Third.
        assertEquals(3, nm().getActiveNotifications().length);
        // The silent message's payload was not kept for in-app display either.
        assertNull(PushDeviceUtils.getPreferences(app).getStringSet("pendingInAppMsgs", null));

        // cancelNotif with a notification's id removes that one, and -1 removes them all.
        receive("cancelNotif", String.valueOf(first));
        assertNull(find("First"));
        assertEquals(2, nm().getActiveNotifications().length);
        receive("cancelNotif", "-1");
        assertEquals(0, nm().getActiveNotifications().length);
    }

    @Test
    public void createNotificationEventShowsUnlessCancelled() throws Exception {
        Intent cancelled = new Intent().putExtra("title", "Cancelled").putExtra("message", "x").putExtra("messageId", "ev-1");
        createNotificationEvent veto = new createNotificationEvent(cancelled, new NotificationHandler(android.app.Activity.class));
        // Calling cancel() before posting makes the event show nothing.
        veto.cancel();
        EventBus.getDefault().post(veto);
        Intent intent = new Intent().putExtra("messageFrom", "Ali").putExtra("message", "Salam").putExtra("messageId", "ev-2");
        // With no title given, messageFrom serves as the title, as the lookup below shows.
        EventBus.getDefault().post(new createNotificationEvent(intent, new NotificationHandler(android.app.Activity.class)));

        assertEquals("Salam", shown("Ali", "ev-2").getNotification().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals(1, nm().getActiveNotifications().length);
    }

    @Test
    public void tapStoresAndPostsOpenedAndStartsHandlerActivity() throws Exception {
        receive("title", "Tap me", "message", "now", "messageId", "tap-1");
        Intent started = fire(shown("Tap me", "tap-1").getNotification().contentIntent);

        assertEquals(android.app.Activity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("OPENED", lastStored().getString("actionType"));
        assertEquals("tap-1", lastStored().getString("msgId"));
        // A tap on the body stores no type field.
        assertFalse(lastStored().has("type"));
        ChabokCommunicateEvent event = posted.get(posted.size() - 1);
        assertEquals(ChabokCommunicateStatus.ClickedNotification, event.status);
        assertEquals("OPENED", event.data.getString("actionType"));
    }

    @Test
    public void dismissalAndVetoedTapOpenNothing() throws Exception {
        receive("title", "Dismiss me", "message", "now", "messageId", "dis-1");
        Notification n = shown("Dismiss me", "dis-1").getNotification();

        // A dismissal starts no activity, but its event is still stored and posted.
        assertNull(fire(n.deleteIntent));
        assertEquals("DISMISSED", lastStored().getString("actionType"));
        assertEquals("dis-1", lastStored().getString("msgId"));
        assertEquals(ChabokCommunicateStatus.DismissedNotification, posted.get(posted.size() - 1).status);

        // A handler whose notificationOpened returns false keeps the tap from opening anything,
        // yet the OPENED event is still stored.
        client.setNotificationHandler(new NotificationHandler(null) {
            @Override
            public boolean notificationOpened(Bundle extras, ChabokNotificationAction action) {
                return false;
            }
        });
        assertNull(fire(n.contentIntent));
        assertEquals("OPENED", lastStored().getString("actionType"));
    }

    @Test
    public void actionButtonBroadcastsItsIdAndOpensItsUrlAndClickUrlWinsOverActivity() throws Exception {
        Notification n = showRich("act-1");

        // A button with a URL opens it through ACTION_VIEW, not through the handler's activity.
        Intent opened = fire(n.actions[0].actionIntent);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/buy"), opened.getData());
        assertNull(shadowOf(app).getNextStartedActivity());
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("buy".equals(i.getAction()) && i.getComponent() == null) broadcasts.add(i);
        assertEquals(1, broadcasts.size());
        assertEquals(app.getPackageName(), broadcasts.get(0).getPackage());
        assertEquals("ACTION_TAKEN", lastStored().getString("actionType"));
        assertEquals("buy", lastStored().getString("actionId"));

        // The second button has no URL: it only broadcasts, and opens nothing.
        assertNull(fire(n.actions[1].actionIntent));

        Intent clicked = fire(n.contentIntent);
        // clickUrl, given without a scheme, opens as http and takes the place of the handler's
        // activity.
        assertEquals(Uri.parse("http://example.com/sale"), clicked.getData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
