/*
 * Callback whose handlers do nothing beyond casting a successful response body to Boolean.
 */
package com.lorredex.push;

class BooleanResultCallback implements Callback {

    BooleanResultCallback(PushServiceManager pushServiceManager) {

    }

    @Override
    public void onSuccess(Object responseBody) {
        Boolean response = (Boolean) responseBody;
    }

    @Override
    public void onFailure(Throwable cause) {
    }

}
