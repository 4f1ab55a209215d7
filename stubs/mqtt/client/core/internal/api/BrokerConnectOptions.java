// Stand-in adapter over Eclipse Paho (mqttv3 1.2.5) for the MQTT client API the library's code uses.
package mqtt.client.core.internal.api;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/** Connect options handed on to Paho's {@link MqttConnectOptions}. */
public class BrokerConnectOptions {
    private final MqttConnectOptions options = new MqttConnectOptions();
    private char[] password;

    public void setMqttVersion(int version) {
        options.setMqttVersion(version);
    }

    /** An empty or null user name means anonymous: neither user name nor password is sent. */
    public void setUserName(String userName) {
        options.setUserName(userName == null || userName.isEmpty() ? null : userName);
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void setCleanSession(boolean cleanSession) {
        options.setCleanSession(cleanSession);
    }

    public void setKeepAliveInterval(int seconds) {
        options.setKeepAliveInterval(seconds);
    }

    public void setConnectionTimeout(int seconds) {
        options.setConnectionTimeout(seconds);
    }

    MqttConnectOptions toPaho() {
        // Paho cannot reset a password to null, so it is applied only when it is to be sent.
        if (options.getUserName() != null && password != null) {
            options.setPassword(password);
        }
        return options;
    }
}
