/*
 * A single instance created when the class loads and reached only through getInstance. The object
 * itself holds no state.
 */
package com.lorredex.push;

/**
 * The one publisher that stands behind a publish held back until the broker connects.
 */
class FallbackPublisher {
    private static final FallbackPublisher instance = new FallbackPublisher();

    static FallbackPublisher getInstance() {
        return instance;
    }
}
