/*
 * The broker connection's lifecycle, from not yet set up through connecting to connected or
 * disconnected.
 */
package com.lorredex.push;

public enum ConnectionStatus {
    NOT_INITIALIZED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
