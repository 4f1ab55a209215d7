// Stand-in for the FCM messaging service base class, for builds and tests without Google Play services.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Does nothing in the base. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Does nothing in the base. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
