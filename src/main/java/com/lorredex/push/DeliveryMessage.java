/*
 * Wraps a delivery report's raw payload together with the id of the message it concerns.
 */
package com.lorredex.push;

/**
 * A delivery report from the delivery topic: the raw payload, for the given message.
 */
public class DeliveryMessage extends ChabokMessage {
    private final String payload;

    /**
     * No channel is set here, so getChannel returns null unless setChannel is called later.
     */
    public DeliveryMessage(String id, String payload) {
        setId(id);
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
