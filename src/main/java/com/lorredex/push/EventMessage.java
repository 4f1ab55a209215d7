package com.lorredex.push;

/**
 * An event published on an event topic: its type, its name and the raw payload.
 */
public class EventMessage extends ChabokMessage {
    private final String eventType;
    private final String eventName;
    private final String payload;

    public EventMessage(String eventType, String eventName, String payload) {
        this.eventType = eventType;
        this.eventName = eventName;
        this.payload = payload;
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
