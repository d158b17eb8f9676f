package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.ProjectSearchResult;
import com.draterio.triptracker.storage.ProjectSearchResultProxy;

/**
 * Downloads all sub projects of one project page by page and replaces the local ones.
 */
final class SubProjectSearchResultRetriever {
	private static final String TAG = SubProjectSearchResultRetriever.class.getSimpleName();

	/**
	 * Removes the project's sub project rows but keeps the row whose sub project id is a single
	 * space.
	 */
	private static final String DELETE_WHERE = "project_id = ?  and sub_project_id != ' '";

	static void getSearchResults(Context context, String project) throws SQLException, UnauthorizedException, CloudException {
		int pageSize = 400;
		int page = 0;
		
		ProjectSearchResultProxy proxy = new ProjectSearchResultProxy(context);
		Transaction tx = DbHelper.createTransaction(context);
		ProjectSearchResult[] results = getFromCloud(proxy, pageSize, page, project);

        // The delete runs in the first page's transaction, so the old rows disappear only when
        // that page commits; an empty first page commits the delete alone.
        if (results != null && (results.length == 0 || !results[0].hasError())) {
			tx.begin();
			tx.delete(ProjectSearchResult.TABLE_NAME, DELETE_WHERE, new String[]{project});
		}
				
		// Each page commits on its own; a failure on a later page keeps the pages already
		// committed.
		while (results != null) {

			if (results.length > 0 ) {
				if (results[0].hasError()) {
					throw new CloudException(results[0].getError().getErrorText());
				}

				try {
					
					// The first page reuses the transaction opened for the delete.
					if(page > 0 ) {
						//The previous page committed the transaction, so start a new one here
						tx = DbHelper.createTransaction(context);
						tx.begin();
					}
					
					//Save new results
					for (ProjectSearchResult p : results) {
						p.save(tx);
					}
					tx.commit();					
				}
				catch (SQLException se) {
					if (tx.isActive()) {
						tx.rollback();
					}
					throw se;
				}
			} else if (tx.isActive()) {
				tx.commit();
			}
			
			// A full page of 400 means more may follow; a shorter page ends the loop.
			if(results.length == pageSize) {
				page++;
				results = getFromCloud(proxy, pageSize, page, project);
			}
			else {
				//We have reached the end and terminate the loop
				results = null;
			}
		}

	}

	private static ProjectSearchResult[] getFromCloud(ProjectSearchResultProxy proxy, int pageSize, int page, String project) throws UnauthorizedException, CloudException {
		proxy.setURLParameter("pageSize", Integer.toString(pageSize));
		proxy.setURLParameter("page", Integer.toString(page));

		CloudRecord queryParams = new CloudRecord();
		queryParams.addParam("ProjectId", project);

		return proxy.get("TripTracker.SubProject", queryParams);
	}

}
