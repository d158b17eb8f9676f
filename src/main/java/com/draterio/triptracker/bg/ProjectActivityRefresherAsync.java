/*
 * Refreshes the activities of the first Project passed in, on a background thread. It returns null
 * on success, and otherwise the exception message or its toString(). A call with no Project also
 * ends with a returned message, since the index error is caught like any other exception.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.triptracker.storage.Project;

public final class ProjectActivityRefresherAsync extends ConfigAwareAsyncTask<Project, Void, String>{
	private Context context;
	
	public ProjectActivityRefresherAsync(Activity activity, ConfigAwareActivity confAware){
		super(confAware);
		this.context = activity.getApplicationContext();
	}
	
	@Override
	protected String doInBackground(Project... args) {
		String result = null;
		try {
			ProjectActivityRefresher.refreshActivities(context, args[0]);
		}
		catch (Exception e) {
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return result;
	}
}
