/*
 * Wraps a Callback so a failure can first ask PushServiceManager to resend the same topic and
 * payload with the same persist flag, and then passes the error on. A success result is forwarded
 * as a Boolean.
 */
package com.lorredex.push;

class CallbackWrapper implements Callback {
	final PushServiceManager manager;
	final Callback callback;
	final boolean retryEnabled;
	final String topic;
	final Payload payload;
	final boolean persist;

	CallbackWrapper(PushServiceManager manager,Callback callback, boolean retryEnabled, String topic, Payload payload, boolean persist){
		this.manager = manager;
		this.callback = callback;
		this.retryEnabled = retryEnabled;
		this.topic = topic;
		this.payload = payload;
		this.persist = persist;
	}

	@Override
	public void onFailure(Throwable t) {
		if(retryEnabled)
			manager.retryRequest(topic, payload, 1, persist);

		callback.onFailure(t);
	}

	@Override
	public void onSuccess(Object result) {
		// The result must be a Boolean or null; any other type throws ClassCastException here.
		Boolean boolResult = (Boolean)result;
		callback.onSuccess(boolResult);
	}
	
}
