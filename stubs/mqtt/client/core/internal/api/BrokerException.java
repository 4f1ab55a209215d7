// Stand-in adapter over Eclipse Paho (mqttv3 1.2.5) for the MQTT client API the library's code uses.
package mqtt.client.core.internal.api;

import org.eclipse.paho.client.mqttv3.MqttException;

/** Checked exception wrapping a Paho {@link MqttException}; message and cause are kept. */
public class BrokerException extends Exception {
    private static final long serialVersionUID = 1L;

    public BrokerException(MqttException cause) {
        super(cause.toString(), cause);
    }
}
