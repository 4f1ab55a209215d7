package com.lorredex.push.config;

/**
 * The back end the client talks to; ConfigLoader reads ordinal 0 as the sandbox and 1 as
 * production.
 */
public enum Environment {
    SANDBOX,
    PRODUCTION
}
