/*
 * Checks that a capacity-bounded ring iterates its elements oldest first and, once it is full,
 * drops its oldest elements.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RingBufferTest {
    @Test
    public void keepsTheNewestElementsOldestFirst() {
        RingBuffer<Integer> ring = new RingBuffer<>(3);
        ring.add(1);
        ring.add(2);
        assertEquals(List.of(1, 2), new ArrayList<>(ring));
        ring.add(3);
        assertEquals(List.of(1, 2, 3), new ArrayList<>(ring));
        ring.add(4);
        ring.add(5);
        // Adding 4 and 5 to the full ring of capacity 3 evicts 1 and 2, which leaves 3, 4, 5.
        assertEquals(List.of(3, 4, 5), new ArrayList<>(ring));
        assertEquals(3, ring.size());
    }
}
