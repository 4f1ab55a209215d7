/*
 * Handles the result of saving a device installation during registration, working on the client,
 * request and installation held by the registration context. Failure clears both registration
 * flags, reports the error to the request's callback once, posts DISCONNECTED and
 * FailInstallationReq, and schedules a retry with backoff. Success marks the client registered,
 * resets the static retry count, posts REGISTERED, notifies the callback with the user id, may
 * fetch a deferred deep link, persists an installation flag and starts or restarts PushService.
 * Both paths count the latch down last.
 */
package com.lorredex.push;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

class InstallationSaveCallback implements Callback {
    /**
     * Counted down as the final step of both handlers, so anything awaiting it sees every state
     * change the handler made.
     */
    private final CountDownLatch installationLatch;
    private final AdpPushClient.RegistrationContext registrationContext;

    InstallationSaveCallback(AdpPushClient.RegistrationContext registrationContext, CountDownLatch installationLatch) {
        this.registrationContext = registrationContext;
        this.installationLatch = installationLatch;
    }

    @Override
    public void onFailure(Throwable throwable) {
        ChabokLogger.debug(AdpPushClient.TAG, "installation.save().onError()");
        ChabokLogger.debug(AdpPushClient.TAG, String.format(Locale.getDefault(), "installation onError called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
        // Both flags go false: the attempt has ended and the client is not treated as registered.
        this.registrationContext.pushClient.registering = false;
        this.registrationContext.pushClient.registeredOnce = false;
        // The callback is invoked and then nulled, so a later result for the same request cannot
        // call it again.
        if (this.registrationContext.request.registerCallback != null) {
            this.registrationContext.request.registerCallback.onFailure(throwable);
            this.registrationContext.request.registerCallback = null;
        }
        ChabokLogger.logException(AdpPushClient.TAG, "Cannot save device, Reason: " + throwable.getMessage(), throwable);
        this.registrationContext.pushClient.eventBus.post(ConnectionStatus.DISCONNECTED);
        this.registrationContext.pushClient.eventBus.post(ChabokCommunicateStatus.FailInstallationReq);
        // Retrying is scheduled only after the failure events have been posted.
        this.registrationContext.pushClient.retryRegistrationBackoff();
        ChabokLogger.debug(AdpPushClient.TAG, "_installationLatch countdown");
        this.installationLatch.countDown();
    }

    @Override
    public void onSuccess(Object responseBody) {
        ChabokLogger.debug(AdpPushClient.TAG, "installation.save().onSuccess()");
        ChabokLogger.debug(AdpPushClient.TAG, String.format(Locale.getDefault(), "installation onSuccess called in `%s` Thread (%d)", Thread.currentThread().getName(), Thread.currentThread().getId()));
        this.registrationContext.pushClient.registering = false;
        this.registrationContext.pushClient.registeredOnce = true;
        // Static counter shared by all registrations; a success resets it to zero.
        AdpPushClient.installationRetries = 0;

        ChabokLogger.info("AdpPushLibrary", "Device saved: " + this.registrationContext.installation.getInstallationId());

        this.registrationContext.pushClient.eventBus.post(AppState.REGISTERED);

        if (this.registrationContext.request.registerCallback != null) {
            // The success callback receives the request's user id value rather than the response
            // body.
            this.registrationContext.request.registerCallback.onSuccess(this.registrationContext.request.userId.getValue());
            this.registrationContext.request.registerCallback = null;
        }
        // A deferred deep link is fetched only on a new install and only when at least one of the
        // two listeners is set.
        if (this.registrationContext.pushClient.isNewInstall) {
            if (this.registrationContext.pushClient.onDeeplinkResponseListener != null || this.registrationContext.pushClient.deferredDataListener != null) {
                this.registrationContext.pushClient.getDeferredDeepLink();
            }
        }

        this.registrationContext.pushClient._isLoggedInNow = false;
        // Clearing isNewInstall here keeps later successful saves from fetching the deferred deep
        // link again.
        this.registrationContext.pushClient.isNewInstall = false;
        this.registrationContext.pushClient.userHash = "";
        this.registrationContext.pushClient.isLaunched = false;

        // apply() writes the flag asynchronously; the handler does not wait for it.
        this.registrationContext.pushClient.getSharedPreferences().edit().putBoolean("chabokInstallation", true).apply();

        // With restart set, subscriptions are marked dirty before RESTART is dispatched; otherwise
        // START is sent, and PushService.onStartCommand maps each to a manager call.
        if (this.registrationContext.restart) {
            AdpPushClient.get().makeSubsDirty();
            PushService.dispatchAction(registrationContext.pushClient.getApplicationContext(), "RESTART");

        } else PushService.dispatchAction(registrationContext.pushClient.getApplicationContext(), "START");

        ChabokLogger.debug(AdpPushClient.TAG, "_installationLatch countdown");
        this.installationLatch.countDown();
    }
}
