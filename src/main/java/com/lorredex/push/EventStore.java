/*
 * A persisted queue of notification events. Each add reads the stored JSON array, appends the
 * event and writes the whole array back. Everything goes through AdpPushClient's context and the
 * library's preference file.
 */
package com.lorredex.push;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification events kept in preferences until they are sent, with a flag telling that there is
 * something new to send.
 */
public class EventStore {
    static final String EVENTS = "notificationEvents";
    static final String DIRTY = "notificationEventsDirty";

    /**
     * Read, append and write run under one class lock so that two concurrent adds cannot each
     * write back an array missing the other's event.
     */
    public static synchronized void addEvent(JSONObject event) {
        JSONArray events = getEvents();
        events.put(event);
        PushDeviceUtils.getPreferences(AdpPushClient.getContext()).edit().putString(EVENTS, events.toString()).apply();
    }

    public static synchronized JSONArray getEvents() {
        // When nothing is stored, this starts from an empty array. A stored value that is not a
        // JSON array also yields an empty array, so the next addEvent overwrites it.
        String stored = PushDeviceUtils.getPreferences(AdpPushClient.getContext()).getString(EVENTS, "[]");
        try {
            return new JSONArray(stored);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * This method is not synchronized, so it writes the flag independently of addEvent's lock.
     */
    public static void setDirty(boolean dirty) {
        PushDeviceUtils.getPreferences(AdpPushClient.getContext()).edit().putBoolean(DIRTY, dirty).apply();
    }
}
