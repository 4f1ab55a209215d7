/*
 * The two back ends a client can target, a sandbox and production.
 */
package com.lorredex.push.config;

/**
 * The back end the client talks to; ConfigLoader gives each its config.
 */
public enum Environment {
    SANDBOX,
    PRODUCTION
}
