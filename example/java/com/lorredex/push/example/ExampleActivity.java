/*
 * Starts the push client when the activity is created and registers the activity itself as a
 * listener. The client hands each matching event from the shared event bus to one of the three
 * handlers below.
 */
package com.lorredex.push.example;

import android.app.Activity;
import android.os.Bundle;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.AppState;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushMessage;
import com.lorredex.push.config.Environment;

/**
 * The example app's activity: starts the client and prints what the client tells it.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the client already exists, init returns it. Adding this activity a second time
        // changes nothing, so recreating the activity is harmless.
        AdpPushClient.init(this, ExampleActivity.class, Environment.SANDBOX).addListener(this);
    }

    /**
     * These handlers must be public, because the listener relay finds only public onEvent methods
     * with one parameter.
     */
    public void onEvent(AppState state) {
        System.out.println("[app] state on the bus: " + state);
    }

    public void onEvent(ConnectionStatus status) {
        System.out.println("[app] connection: " + status);
    }

    public void onEvent(PushMessage message) {
        System.out.println("[app] message on " + message.getChannel() + ": " + message.getBody());
    }
}
