/*
 * Runs SubProjectSearchResultRetriever.getSearchResults for the project given as the first
 * argument. It returns null when the call completes, otherwise the failure's message, or the
 * exception's toString when that message is null.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;

public final class SubProjectSearchResultRetrieverAsync extends ConfigAwareAsyncTask<String, Void, String> {

	private Context context;

	public SubProjectSearchResultRetrieverAsync(Activity activity, ConfigAwareActivity confAware) {
		super(confAware);
		this.context = activity.getApplicationContext();
	}

	@Override
	protected String doInBackground(String... args) {
		String result = null;
		
		try {
			SubProjectSearchResultRetriever.getSearchResults(context, args[0]);
		} catch (Exception e) {
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return result;
	}

}
