// Stand-in adapter over Eclipse Paho (mqttv3 1.2.5) for the MQTT client API the library's code uses.
package mqtt.client.core.internal.api;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/** Delivery token of a publish (wraps a Paho {@link IMqttDeliveryToken}). */
public class DeliveryToken {
    public final InternalToken internalToken;

    DeliveryToken(IMqttDeliveryToken token, MqttMessage sent) {
        this.internalToken = new InternalToken(token, sent);
    }

    public static class InternalToken {
        private final IMqttDeliveryToken token;
        private final MqttMessage sent; // Paho clears the message once QoS 1/2 delivery completes

        InternalToken(IMqttDeliveryToken token, MqttMessage sent) {
            this.token = token;
            this.sent = sent;
        }

        public String[] getTopics() {
            return token.getTopics();
        }

        public int getMessageId() {
            return token.getMessageId();
        }

        /** The published message, or null if it is no longer known. */
        public BrokerMessage getMessage() throws BrokerException {
            MqttMessage m = sent;
            if (m == null) {
                try {
                    m = token.getMessage();
                } catch (MqttException e) {
                    throw new BrokerException(e);
                }
            }
            return m == null ? null : new BrokerMessage(m);
        }
    }
}
