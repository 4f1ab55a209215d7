// Stand-in: Eclipse Paho's MqttClient (mqttv3 1.2.5) with the ping() that the keep-alive alarm calls.
package mqtt.client.core.internal.api;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;

public class BrokerClient extends MqttClient {
    public BrokerClient(String serverUri, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverUri, clientId, persistence);
        aClient.close(); // never connected: replaced by one that can send a PINGREQ on demand
        aClient = new PingingClient(serverUri, clientId, persistence);
    }

    /** Sends an MQTT PINGREQ now and waits for the PINGRESP; fails if not connected. */
    public void ping() throws MqttException {
        ((PingingClient) aClient).ping().waitForCompletion(getTimeToWait());
    }

    private static final class PingingClient extends MqttAsyncClient {
        PingingClient(String serverUri, String clientId, MqttClientPersistence persistence) throws MqttException {
            super(serverUri, clientId, persistence);
        }

        IMqttToken ping() throws MqttException {
            MqttToken token = new MqttToken(getClientId());
            comms.sendNoWait(new MqttPingReq(), token);
            return token;
        }
    }
}
