/*
 * Holds what is needed to show one notification. Its three constructors meet in the Bundle one: a
 * string map is first copied into a Bundle, and a PushMessage supplies id, title and body and is
 * kept along with its track id and channel. Sound, alert, track id and topic stay settable after
 * construction, so a caller can adjust them before the notification is shown.
 */
package com.lorredex.push;

import android.os.Bundle;

import java.util.Map;

/**
 * A notification to show: built from an FCM data message (its extras) or from a push message
 * that arrived over the broker.
 */
public class ChabokNotification {
    private final String id;
    private final String title;
    private final String text;
    private final int badge;
    /**
     * Only the constructors set this, so a notification built from a PushMessage keeps null
     * extras.
     */
    private Bundle extras;
    private PushMessage message;
    private String trackId;
    private String topicName;
    private String sound;
    /**
     * Notifications alert by default; setAlert(false) turns that off for this one notification.
     */
    private boolean alert = true;

    public ChabokNotification(String id, String title, String text, int badge, Bundle extras) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.badge = badge;
        this.extras = extras;
    }

    public ChabokNotification(String id, String title, String text, int badge, Map<String, String> data) {
        this(id, title, text, badge, toBundle(data));
    }

    /**
     * The message's body becomes the text, the badge is fixed at 0, and extras are null. The
     * message's topic is stored as topicName.
     */
    public ChabokNotification(PushMessage message) {
        this(message.getId(), message.getAlertTitle(), message.getBody(), 0, (Bundle) null);
        this.message = message;
        this.trackId = message.getTrackId();
        this.topicName = message.getChannel();
    }

    /**
     * A null map yields null extras rather than an empty Bundle. Each entry is stored as a string
     * extra, so {"a":"1"} gives a Bundle whose "a" is "1".
     */
    private static Bundle toBundle(Map<String, String> data) {
        if (data == null) return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        return bundle;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getBadge() {
        return badge;
    }

    public Bundle getExtras() {
        return extras;
    }

    public PushMessage getMessage() {
        return message;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }
}
