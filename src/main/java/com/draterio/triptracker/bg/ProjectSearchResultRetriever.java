/*
 * Fetches projects matching a search text from the cloud and replaces the locally stored search
 * results with them, returning how many were saved. getSearchResults wraps the text in %
 * wildcards, asks getFromCloud for page 0 with 50 per page, then clears the table and saves every
 * returned record in one transaction.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.ProjectSearchResult;
import com.draterio.triptracker.storage.ProjectSearchResultProxy;

final class ProjectSearchResultRetriever {
    private final static String TAG = ProjectSearchResultRetriever.class.getSimpleName();

    static int getSearchResults(Context context, String query) throws SQLException, UnauthorizedException, CloudException {
        int pageSize = 50;
        int page = 0;
        int hits = 0;

        String localQuery = query;
        // Non-empty text is upper-cased and wrapped, so "ab" becomes "%AB%". Null or empty text
        // becomes "%" alone.
        if (!TextUtils.isEmpty(localQuery)) {
            localQuery = "%" + localQuery.toUpperCase() + "%";
        } else {
            localQuery = "%";
        }

        ProjectSearchResultProxy proxy = new ProjectSearchResultProxy(context);
        // Only page 0 is requested, so hits counts the records of that single page.
        ProjectSearchResult[] results = getFromCloud(proxy, pageSize, page, localQuery); //we don't do paging at this point

        // With no results the old search results are cleared and zero is returned.
        if (results != null) {
            // An error is carried on the first record and is thrown before the transaction starts,
            // so the stored results stay as they were.
            if (results.length > 0 && results[0].hasError()) {
                throw new CloudException(results[0].getError().getErrorText());
            }

            Transaction tx = DbHelper.createTransaction(context);
            try {
                tx.begin();

                //Clear old results
                tx.delete(ProjectSearchResult.TABLE_NAME, null, null);

                //Save new results
                for (ProjectSearchResult r : results) {
                    r.save(tx);
                    hits++;
                }

                tx.commit();
            } catch (SQLException se) {
                // On SQLException, the clearing delete and any saves already made are rolled back
                // together, which leaves the previous results in place, and the exception is
                // rethrown.
                if (tx.isActive()) {
                    tx.rollback();
                }

                throw se;
            }
        }

        return hits;
    }

    private static ProjectSearchResult[] getFromCloud(ProjectSearchResultProxy proxy, int pageSize, int page, String query) throws UnauthorizedException, CloudException {
        proxy.setURLParameter("pageSize", Integer.toString(pageSize));
        proxy.setURLParameter("page", Integer.toString(page));

        CloudRecord queryParams = new CloudRecord();
        queryParams.addParam("ProjectId", query);

        return proxy.get("TripTracker.Project", queryParams);
    }

}
