package com.lorredex.push;

class CallbackWrapper implements Callback {
	final PushServiceManager client;
	final Callback callback;
	final boolean retryEnabled;
	final String requestKey;
	final Payload payload;
	final boolean persist;

	CallbackWrapper(PushServiceManager client,Callback callback, boolean retryEnabled, String requestKey, Payload payload, boolean persist){
		this.client = client;
		this.callback = callback;
		this.retryEnabled = retryEnabled;
		this.requestKey = requestKey;
		this.payload = payload;
		this.persist = persist;
	}

	@Override
	public void onFailure(Throwable t) {
		if(retryEnabled)
			client.retryRequest(requestKey, payload, 1, persist);

		callback.onFailure(t);
	}

	@Override
	public void onSuccess(Object result) {
		Boolean boolResult = (Boolean)result;
		callback.onSuccess(boolResult);
	}
	
}
