/*
 * Base AsyncTask that reports progress and its result to an attached ConfigAwareActivity, passing
 * the task itself as the key. The activity can be swapped with attach and detach; while none is
 * attached, progress and results are dropped rather than delivered later.
 */
package com.draterio.apputils;

import android.os.AsyncTask;

public abstract class ConfigAwareAsyncTask<I, P, Q> extends AsyncTask<I, P, Q> {

	private ConfigAwareActivity configRef = null;	
		
	protected ConfigAwareAsyncTask(ConfigAwareActivity configAware) {
		attach(configAware);
	}

	public void attach(ConfigAwareActivity configAware) {
		this.configRef = configAware;
	}

	public void detach() {
		this.configRef = null;
	}

	protected ConfigAwareActivity getConfigAwareActivity() {
		return configRef;
	}

	protected boolean isAttached() {
		return getConfigAwareActivity() != null;
	}

	@Override
	protected void onPostExecute(Q result) {
	    // just let the connected activity know that we have finished
		if (isAttached()) {
			getConfigAwareActivity().onAsyncTaskFinished(this, result);
			// Detaching after delivery drops the activity reference, so a finished task reports
			// only once.
			detach(); // once task has finished zap our connected activity
		}
	}
	
	@Override
	protected Q doInBackground(I... params) {
		// Subclasses override this; the default does no work and yields a null result.
		return null;
	}
	
	@Override
	protected void onProgressUpdate(P... values) {
		if (isAttached())
			getConfigAwareActivity().onAsyncTaskProgress(this, values);	
	}
}
