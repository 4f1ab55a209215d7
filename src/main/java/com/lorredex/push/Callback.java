/*
 * A listener for asynchronous work that receives either a typed result or the throwable that ended
 * the work.
 */
package com.lorredex.push;

/**
 * Result of an asynchronous call: exactly one of the two methods is called.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable t);
}
