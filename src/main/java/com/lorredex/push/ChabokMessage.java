/*
 * Base for messages received from the broker. It keeps a mutable id and channel, and by default
 * names the received-message broadcast as its intent type.
 */
package com.lorredex.push;

/**
 * A message that arrived from the broker, on the channel it came from.
 */
public abstract class ChabokMessage {
    /** The broadcast action that carries a received message to the app. */
    public static final String MESSAGE_RECEIVED = "com.lorredex.push.client.MSGRECVD";

    private String id;
    private String channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * PushMessage, DeliveryMessage and EventMessage do not override this, so all of them report
     * MESSAGE_RECEIVED.
     */
    public String getIntentType() {
        return MESSAGE_RECEIVED;
    }
}
