/*
 * One app lifecycle state, REGISTERED, which is the only constant here.
 */
package com.lorredex.push;

public enum AppState {
    REGISTERED
}
