/*
 * Runs ProjectSearchResultRetriever.getSearchResults on the first query argument and reports a
 * SearchResult. On success isOk is true and hits holds the count. On failure isOk is false and
 * message holds the exception message, which may be null because no toString fallback is applied.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;

public final class ProjectSearchResultRetrieverAsync extends ConfigAwareAsyncTask<String, Void, ProjectSearchResultRetrieverAsync.SearchResult> {

    private Context context;

    public ProjectSearchResultRetrieverAsync(Activity activity, ConfigAwareActivity confAware) {
        super(confAware);
        this.context = activity.getApplicationContext();
    }

    @Override
    protected SearchResult doInBackground(String... query) {
        SearchResult result = new SearchResult();

        try {
            result.hits = ProjectSearchResultRetriever.getSearchResults(context, query[0]);
            result.isOk = true;
        } catch (Exception e) {
            result.isOk = false;
            result.message = e.getMessage();
        }

        return result;
    }

    /**
     * SearchResult is an inner, non-static class, so each instance is tied to the task instance
     * that created it.
     */
    public class SearchResult {
        public boolean isOk;
        public int hits;
        public String message;
    }
}
