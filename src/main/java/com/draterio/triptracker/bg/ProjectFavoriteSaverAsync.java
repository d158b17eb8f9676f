/*
 * Runs ProjectFavoriteSaver.saveProjectFavorites on the first string argument in doInBackground.
 * It returns null on success, otherwise the exception's message, or its toString when the message
 * is null.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;

public final class ProjectFavoriteSaverAsync extends ConfigAwareAsyncTask<String, Void, String> {

	private Context context;

	public ProjectFavoriteSaverAsync(Activity activity, ConfigAwareActivity confAware) {
		super(confAware);
		this.context = activity.getApplicationContext();
	}

	@Override
	protected String doInBackground(String... args) {
		String result = null;
		
		try {
			ProjectFavoriteSaver.saveProjectFavorites(context, args[0]);
		} catch (Exception e) {
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return result;
	}

}
