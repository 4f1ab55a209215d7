/*
 * Captures the client, a payload and a callback for one installation request. The request is sent
 * through a new RestApi pointed at the client's current server URL, and InstallationCallback
 * receives this task back.
 */
package com.lorredex.push;

import app.network.RestApi;

/**
 * One update of the installation on the back end; InstallationCallback reports its result to the
 * bus and to the callback, which gets data on success.
 */
class InstallationTask {
    final AdpPushClient client;
    final Object data;
    final Callback callback;

    InstallationTask(AdpPushClient client, Object data, Callback callback) {
        this.client = client;
        this.data = data;
        this.callback = callback;
    }

    /** Sends data, the device token, as the installation's new token. */
    void sendDeviceToken(String installationId) {
        // data is turned into text with String.valueOf before it is sent as the token.
        new RestApi(client.getServerUrl()).updateDeviceToken(installationId, String.valueOf(data), new InstallationCallback(this));
    }
}
