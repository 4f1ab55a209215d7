/*
 * Gives every Robolectric test a new AdpPushClient. Before each test it clears the greenrobot
 * EventBus default instance and the client and manager statics, so init builds fresh ones. After
 * each test it drops the connection and dismisses the client. await lets asynchronous work finish
 * by idling the main looper between checks.
 */
package com.lorredex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorredex.push.config.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** Starts each test with a new client on the example app's sandbox config and a fresh bus. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    protected Application app;
    protected AdpPushClient client;

    @Before
    public void startClient() throws Exception {
        // Clearing the static default bus through reflection drops subscribers registered by
        // earlier tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        AdpPushClient.instance = null;
        PushServiceManager.instance = null;
        PushServiceManager.connection = null;
        app = RuntimeEnvironment.getApplication();
        client = AdpPushClient.init(app, android.app.Activity.class, Environment.SANDBOX);
    }

    @After
    public void stopClient() {
        if (PushServiceManager.connection != null) PushServiceManager.connection.disconnect();
        client.dismiss();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs whatever was posted to the main thread, which the condition may be
            // waiting for.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
