/*
 * Commands for the push service: start it, restart it, or disconnect.
 */
package com.lorredex.push;

public enum ServiceCommand {
    START,
    RESTART,
    DISCONNECT
}
