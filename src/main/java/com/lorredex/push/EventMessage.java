/*
 * Carries one event from an event topic. The constructor takes the message id from the payload's
 * "id" key.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event published on an event topic: its type, its name and the raw payload, whose "id" is
 * the message's id.
 */
public class EventMessage extends ChabokMessage {
    private final String eventType;
    private final String eventName;
    private final String payload;

    public EventMessage(String eventType, String eventName, String payload) {
        this.eventType = eventType;
        this.eventName = eventName;
        this.payload = payload;
        try {
            // A missing "id" key leaves the id null. A payload that is not a JSON object throws
            // JSONException, which is only logged, so the message is still built with a null id.
            setId(new JSONObject(payload).optString("id", null));
        } catch (JSONException e) {
            ChabokLogger.logException(ChabokLogger.className, "Event without id " + payload, e);
        }
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPayload() {
        return payload;
    }
}
