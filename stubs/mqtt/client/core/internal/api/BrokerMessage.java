// Stand-in adapter over Eclipse Paho (mqttv3 1.2.5) for the MQTT client API the library's code uses.
package mqtt.client.core.internal.api;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/** An MQTT message (wraps a Paho {@link MqttMessage}). */
public class BrokerMessage {
    private final MqttMessage message;

    BrokerMessage(MqttMessage message) {
        this.message = message;
    }

    public byte[] getPayload() {
        return message.getPayload();
    }
}
