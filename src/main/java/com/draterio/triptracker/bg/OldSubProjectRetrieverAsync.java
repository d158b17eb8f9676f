/*
 * Runs the old sub-project download on a background thread. It returns the failure message, or
 * null when the download succeeded. An exception without a message is reported by its toString().
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;

public final class OldSubProjectRetrieverAsync extends ConfigAwareAsyncTask<Void, Void, String>{
	private Context context;
	
	public OldSubProjectRetrieverAsync(Activity activity, ConfigAwareActivity confAware){
		super(confAware);
		this.context = activity.getApplicationContext();
	}
	
	@Override
	protected String doInBackground(Void... args) {
		String result = null;
		try {
			OldSubProjectRetriever.getAndSaveOldProjects(context);
		}
		catch (Exception e) {
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return result;
	}
}
