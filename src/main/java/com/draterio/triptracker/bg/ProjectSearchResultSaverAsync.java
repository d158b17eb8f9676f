/*
 * Runs ProjectSearchResultSaver.saveSearchResult for the first argument and returns a
 * ProjectSearchSaveResult instead of a bare string.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.triptracker.storage.ProjectSearchResult;

public final class ProjectSearchResultSaverAsync extends ConfigAwareAsyncTask<ProjectSearchResult, Void, ProjectSearchResultSaverAsync.ProjectSearchSaveResult> {

	private Context context;

	public ProjectSearchResultSaverAsync(Activity activity, ConfigAwareActivity confAware) {
		super(confAware);
		this.context = activity.getApplicationContext();
	}

	@Override
	protected ProjectSearchSaveResult doInBackground(ProjectSearchResult... args) {
		ProjectSearchSaveResult result = new ProjectSearchSaveResult();

		try {
			ProjectSearchResultSaver.saveSearchResult(context, args[0]);
			// isOk becomes true only if the save returned without throwing. Otherwise info gets
			// the exception message, which may be null because no fallback is applied.
			result.isOk = true;
		} catch (Exception e) {
			result.isOk = false;
			result.info = e.getMessage();
		}

		return result;
	}

	public static class ProjectSearchSaveResult {
		public boolean isOk;
		public String info;
	}
}
