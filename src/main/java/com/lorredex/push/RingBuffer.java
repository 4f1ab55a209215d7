/*
 * A fixed-capacity collection that keeps the most recent elements. add writes at tail, and once
 * the buffer is full it moves head along so the oldest element is overwritten. Iteration starts at
 * head and runs for count elements, oldest to newest; removal is unsupported.
 */
package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

public class RingBuffer<E> extends AbstractCollection<E> {
    private Object[] buffer;

    private int count;

    private int head;
    private int tail;

    /**
     * Capacity must be at least one, since add reduces tail modulo the array length.
     */
    public RingBuffer(int capacity) {
        buffer = new Object[capacity];
        count = 0;
        head = 0;
        tail = 0;
    }

    @Override
    public boolean add(E element) {
        buffer[tail] = element;
        tail = (tail + 1) % buffer.length;
        // For example, with capacity 3, after adding a, b, c and d the array is [d,b,c] and
        // tail=head=1, so iteration yields b, c, d.
        if (count < buffer.length) {
            count++;
        } else {
            // full: the oldest element was overwritten
            head = tail;
        }
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {

            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < count;
            }

            @SuppressWarnings("unchecked")
            @Override
            public E next() {
                int actualIndex = (head + index) % buffer.length;
                E element = (E) buffer[actualIndex];
                index++;
                return element;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
    }

    @Override
    public int size() {
        return count;
    }
}
