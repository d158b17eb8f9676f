/*
 * Wraps ProjectSaver.saveProject as a ConfigAwareAsyncTask: doInBackground saves the first Project
 * argument and returns null on success or an error string.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.triptracker.storage.Project;

public final class ProjectSaverAsync extends ConfigAwareAsyncTask<Project, String, String> {

	private Context context;

	public ProjectSaverAsync(Activity activity, ConfigAwareActivity confAware) {
		super(confAware);
		this.context = activity.getApplicationContext();
	}

	@Override
	protected String doInBackground(Project... args) {
		String result = null;
		
		try {
			ProjectSaver.saveProject(context, args[0]);
		} catch (Exception e) {
			// Catching Exception also covers failures other than SQLException, and toString stands
			// in for a null message, so every failure returns a non-null string.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return result;
	}

	public static class ProjectSaveResult {
		public boolean isOk;
		public String info;
	}
}
