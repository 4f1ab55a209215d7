/*
 * Named outcomes of broker and installation calls, plus notification shown, clicked and dismissed
 * events, as plain constants without data.
 */
package com.lorredex.push;

public enum ChabokCommunicateStatus {
    SOCKET_TIMEOUT,
    CONNECTION_REFUSED,
    CONNECTION_ERROR,
    PublishDelivered,
    NotConnectedToPushTrackEvent,
    NeedToSendWithFallbackRequest,
    FailInstallationReq,
    InstallationSuccessfullySent,
    ClickedNotification,
    DismissedNotification,
    ShownNotification
}
