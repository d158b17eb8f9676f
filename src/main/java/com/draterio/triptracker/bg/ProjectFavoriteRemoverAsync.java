/*
 * Runs ProjectFavoriteRemover.removeProject for the first Project argument in doInBackground and
 * returns null on success or an error string.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.triptracker.storage.Project;

public final class ProjectFavoriteRemoverAsync extends ConfigAwareAsyncTask<Project, String, String> {

	private Context context;

	public ProjectFavoriteRemoverAsync(Activity activity, ConfigAwareActivity confAware) {
		super(confAware);
		this.context = activity.getApplicationContext();
	}

	@Override
	protected String doInBackground(Project... args) {
		String result = null;
		
		try {
			ProjectFavoriteRemover.removeProject(context, args[0]);
		} catch (Exception e) {
			// Any exception becomes the result; toString is the fallback when the message is null,
			// so a failure never yields null.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return result;
	}

}
