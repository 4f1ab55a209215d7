package com.lorredex.push;

/**
 * DEVICE_ID_CHANGED tells PushServiceManager that the device's ids changed and the subscriptions must be
 * made again.
 */
public enum DeviceEvents {
    DEVICE_ID_CHANGED
}
