/*
 * Static, process-wide memory of confirmed publish ids, checked before a held-back copy is resent.
 */
package com.lorredex.push;

import java.util.Collection;
import java.util.Collections;

/**
 * Ids of the published events that the broker has confirmed, so a held-back copy is not sent
 * again.
 */
class DeliveredEvents {
    /**
     * The synchronized wrapper keeps concurrent add and contains calls from interleaving. The
     * RingBuffer is created with a size of 200.
     */
    private static final Collection<String> ids = Collections.synchronizedCollection(new RingBuffer<String>(200));

    static void add(String id) {
        // Null and empty ids are ignored, so isDelivered never reports them as delivered.
        if (id != null && !id.isEmpty()) ids.add(id);
    }

    static boolean isDelivered(String id) {
        return id != null && !id.isEmpty() && ids.contains(id);
    }
}
