/*
 * Reports the outcome of an installation request. Each branch first posts a status on the client's
 * event bus, then notifies the task's optional callback. On success the callback receives
 * task.data, not the server result.
 */
package com.lorredex.push;

class InstallationCallback implements Callback {

	final InstallationTask task;
	
	InstallationCallback(InstallationTask task){
		this.task = task;
	}
	
	@Override
	public void onFailure(Throwable t) {
		task.client.eventBus.post(ChabokCommunicateStatus.FailInstallationReq);
		if(task.callback != null)
			task.callback.onFailure(t);
	}

	@Override
	public void onSuccess(Object result) {
		task.client.eventBus.post(ChabokCommunicateStatus.InstallationSuccessfullySent);
		if(task.callback != null)
			task.callback.onSuccess(task.data);
	}
}
