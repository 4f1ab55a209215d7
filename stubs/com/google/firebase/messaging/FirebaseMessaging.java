// Stand-in for the FCM topic client, for builds and tests without Google Play services or Google's servers.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only records the topic locally, unlike Firebase, which returns a Task and registers the
     * topic with FCM.
     */
    public void subscribeToTopic(String topic) {
        if (topic != null)
            topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        if (topic != null)
            topics.remove(topic);
    }

    /** A copy of the topics currently subscribed to, for tests. */
    public Set<String> getSubscribedTopics() {
        return new HashSet<>(topics);
    }
}
