package com.draterio.apputils;

/**
 * Activities using the the ifscloud client view framework should implement this interface in order to
 * receive calls to onAsyncTaskFinished(). This is in turn used to signal to an activity that data has
 * been returned from a web service call.
 */
public interface ConfigAwareActivity{
	/**
	 * Called when the attached ConfigAwareAsyncTask publishes progress
	 * @param key 
	 * @param progress
	 */
	public void onAsyncTaskProgress(Object key, Object[] progress);
	/**
	 * Called when the task has completed and data has been exposed
	 * 
	 * @param key
	 * @param result
	 */
	public void onAsyncTaskFinished(Object key, Object result);
}
