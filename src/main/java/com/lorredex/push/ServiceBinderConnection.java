package com.lorredex.push;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Waits until either it connects to the binder or times out.
 */
final class ServiceBinderConnection implements ServiceConnection {

    /**
     * Instantiates an {@code ServiceBinderConnection}.
     * @param timeout time to wait for the binder, in milliseconds
     */
    public ServiceBinderConnection(long timeout) {
        timeoutMillis = timeout;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // Never blocks the main thread: a binder that finds the queue still full, once the one
            // wait is over, is dropped.
            binderQueue.offer(service, 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // IGNORE;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // do nothing
    }

    /**
     * Waits up to {@code timeoutMillis} for the binder; may be called only once.
     *
     * @return the binder, or null on timeout
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public IBinder awaitBinder() throws InterruptedException {
        // A second call throws IllegalStateException, even after a timeout.
        if (this.bound) {
            throw new IllegalStateException();
        }
        this.bound = true;
        // Do not call this on the main thread. onServiceConnected is delivered there, so waiting
        // on it would always time out.
        return binderQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    boolean bound = false;

    long timeoutMillis;
    /**
     * With capacity one, the queue passes the single binder from onServiceConnected to the waiting
     * thread.
     */
    private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
}
