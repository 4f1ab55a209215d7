/*
 * Maps a push message to and from JSON. fromJson fills every field from a payload and stamps the
 * local receive time. toJson writes the same keys back, so a stored message can be parsed again.
 * Channel handling differs between the two: the topic passed to fromJson takes priority over any
 * channel written in the JSON.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message. fromJson reads and toJson writes the same keys, named after the getters.
 */
public class PushMessage extends ChabokMessage {
    private String body;
    private String user;
    private String trackId;
    private String alertTitle;
    private String alertText;
    private long createdAt;
    private long expireAt;
    private long receivedAt;
    private boolean notify;
    private boolean inApp;
    private boolean live;
    private boolean stateful;
    private JSONObject data;
    private JSONObject notification;

    /** Parses a received payload; the channel comes from the topic it arrived on. */
    public static PushMessage fromJson(String json, String channel) throws JSONException {
        // Text that is not a JSON object throws JSONException to the caller; no message is
        // returned.
        JSONObject o = new JSONObject(json);
        PushMessage m = new PushMessage();
        m.setId(o.optString("id", null));
        // Passing a null channel falls back to the payload's own "channel" key, which is how a
        // JSON copy written by toJson gets its channel back.
        m.setChannel(channel != null ? channel : o.optString("channel", null));
        // A missing body becomes "", while missing id, user, track id and alert strings become
        // null.
        m.body = o.optString("body", "");
        m.user = o.optString("user", null);
        m.trackId = o.optString("trackId", null);
        m.alertTitle = o.optString("alertTitle", null);
        m.alertText = o.optString("alertText", null);
        // Missing or non-numeric times read as 0, and missing flags read as false.
        m.createdAt = o.optLong("createdAt");
        m.expireAt = o.optLong("expireAt");
        m.notify = o.optBoolean("notify");
        m.inApp = o.optBoolean("inApp");
        m.live = o.optBoolean("live");
        m.stateful = o.optBoolean("stateful");
        // A value under "data" or "notification" that is not a JSON object is read as null.
        m.data = o.optJSONObject("data");
        m.notification = o.optJSONObject("notification");
        // The receive time uses the device clock when parsing. toJson does not write it, so
        // parsing a stored copy gives a new time.
        m.receivedAt = System.currentTimeMillis();
        return m;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are omitted and read back
     * as null by fromJson.
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", getId());
            o.put("channel", getChannel());
            o.put("body", body);
            o.put("user", user);
            o.put("trackId", trackId);
            o.put("alertTitle", alertTitle);
            o.put("alertText", alertText);
            o.put("createdAt", createdAt);
            o.put("expireAt", expireAt);
            o.put("notify", notify);
            o.put("inApp", inApp);
            o.put("live", live);
            o.put("stateful", stateful);
            o.put("data", data);
            // data and notification are stored as the same JSONObject instances, so the output
            // reflects their contents at the time of this call.
            o.put("notification", notification);
        } catch (JSONException e) {
            ChabokLogger.logException(ChabokLogger.className, "Cannot write message", e);
        }
        return o.toString();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertText() {
        return alertText;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isStateful() {
        return stateful;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONObject getNotification() {
        return notification;
    }
}
