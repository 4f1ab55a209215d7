/*
 * Logs whether republishing a message stored while offline succeeded or failed. It does nothing
 * beyond writing the log.
 */
package com.lorredex.push;

/**
 * Result of republishing a message stored while offline.
 */
class OfflinePublishCallback implements Callback<Boolean> {
    OfflinePublishCallback(PushServiceManager manager) {
    }

    @Override
    public void onSuccess(Boolean result) {
        ChabokLogger.info(AdpPushClient.TAG, "Offline message republished");
    }

    @Override
    public void onFailure(Throwable t) {
        // A null throwable logs the failure with an empty reason instead of throwing.
        ChabokLogger.error(AdpPushClient.TAG, "Offline message republish failed " + (t == null ? "" : t.getMessage()));
    }
}
