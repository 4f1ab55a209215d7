// Stand-in adapter over Eclipse Paho (mqttv3 1.2.5) for the MQTT client API the library's code uses.
package mqtt.client.core.internal.api;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Blocking MQTT client over Paho's {@link MqttAsyncClient}: every call waits for its
 * operation to finish (publish waits for the broker's acknowledgement at QoS 1/2).
 */
public class BrokerClient {
    private final PahoClient client;
    private final Map<Integer, MqttMessage> inFlight = new HashMap<>(); // guarded by itself
    private volatile BrokerCallback callback;
    private volatile long pingTimeoutMillis = 30_000L;

    /** @param persistence a Paho MqttClientPersistence, or null for in-memory persistence */
    public BrokerClient(String serverUri, String clientId, Object persistence) throws BrokerException {
        MqttClientPersistence store = persistence instanceof MqttClientPersistence
                ? (MqttClientPersistence) persistence : new MemoryPersistence();
        try {
            client = new PahoClient(serverUri, clientId, store);
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                BrokerCallback cb = callback;
                if (cb != null) cb.onConnectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                BrokerCallback cb = callback;
                if (cb != null) cb.onMessageArrived(topic, new BrokerMessage(message));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                MqttMessage sent;
                synchronized (inFlight) {
                    sent = token.getMessageId() == 0 ? null : inFlight.remove(token.getMessageId());
                }
                BrokerCallback cb = callback;
                if (cb != null) cb.onDeliveryComplete(new DeliveryToken(token, sent));
            }
        });
    }

    public void setCallback(BrokerCallback callback) {
        this.callback = callback;
    }

    public void connect(BrokerConnectOptions options) throws BrokerException {
        MqttConnectOptions paho = options.toPaho();
        int timeout = paho.getConnectionTimeout();
        pingTimeoutMillis = (timeout > 0 ? timeout : 30) * 1000L;
        try {
            client.connect(paho).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnect(long quiesceMillis) throws BrokerException {
        try {
            client.disconnect(quiesceMillis).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    public void close() throws BrokerException {
        try {
            client.close();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
        synchronized (inFlight) {
            inFlight.clear();
        }
    }

    /**
     * Sends an MQTT PINGREQ now and waits for the PINGRESP (at most the connection
     * timeout, 30 s by default); fails if not connected or no response comes.
     */
    public void ping() throws BrokerException {
        try {
            client.ping().waitForCompletion(pingTimeoutMillis);
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    public void subscribe(String[] topics, int[] qos) throws BrokerException {
        try {
            IMqttToken token = client.subscribe(topics, qos);
            token.waitForCompletion();
            int[] granted = token.getGrantedQos();
            for (int g : granted == null ? new int[0] : granted) {
                if (g == 0x80) throw new MqttException(MqttException.REASON_CODE_SUBSCRIBE_FAILED);
            }
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    public void unsubscribe(String topic) throws BrokerException {
        try {
            client.unsubscribe(topic).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    public void publish(String topic, byte[] payload, int qos, boolean retained) throws BrokerException {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        try {
            IMqttDeliveryToken token;
            // Remember the message so the delivery callback can still hand it out
            // (Paho clears it from the token once QoS 1/2 delivery completes).
            synchronized (inFlight) {
                token = client.publish(topic, message);
                if (qos > 0) inFlight.put(token.getMessageId(), message);
            }
            token.waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    /** Paho async client with access to its comms, to send a PINGREQ on demand. */
    private static final class PahoClient extends MqttAsyncClient {
        PahoClient(String serverUri, String clientId, MqttClientPersistence persistence) throws MqttException {
            super(serverUri, clientId, persistence);
        }

        IMqttToken ping() throws MqttException {
            MqttToken token = new MqttToken(getClientId());
            comms.sendNoWait(new MqttPingReq(), token);
            return token;
        }
    }
}
