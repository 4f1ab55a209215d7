// Stand-in adapter over Eclipse Paho (mqttv3 1.2.5) for the MQTT client API the library's code uses.
package mqtt.client.core.internal.api;

/** Client events; fed from Paho's MqttCallback by {@link BrokerClient}. */
public interface BrokerCallback {
    void onConnectionLost(Throwable cause);

    void onMessageArrived(String topic, BrokerMessage message) throws Exception;

    void onDeliveryComplete(DeliveryToken token);
}
