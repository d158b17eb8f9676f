/*
 * Replaces the stored activities of one project and sub-project with the ones fetched from the
 * cloud in a single request. The filter joins the project id and sub-project id with the ASCII
 * unit separator and ends with the record separator. Old rows for that pair are deleted and the
 * new ones saved in one transaction, so a failed save also rolls the delete back. An empty or null
 * reply leaves the stored activities untouched.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.ProjectActivityProxy;

final class ProjectActivityRefresher {
	private static final String TAG = ProjectActivityRefresher.class.getSimpleName();
	
	private static char REC_SEP = '\u001E';
	private static char FIELD_SEP = '\u001F';
	
	static void refreshActivities(Context context, Project project) throws SQLException, UnauthorizedException, CloudException {
		String filter = project.getProjectId() + FIELD_SEP + project.getSubProjectId() + REC_SEP;
		
		ProjectActivityProxy proxy = new ProjectActivityProxy(context);
		ProjectActivity[] results = getActivitiesFromCloud(proxy, filter);
		if (results != null && results.length > 0) {
			if (results[0].hasError()) {
					throw new SQLException(results[0].getError().getErrorText());
			}
			
			Transaction tx = DbHelper.createTransaction(context);
			try {
				tx.begin();
				ProjectActivity.delete(tx, project.getProjectId(), project.getSubProjectId());
				for (ProjectActivity pa : results) {
					pa.save(tx);
				}
				
				tx.commit();
			}
			catch (SQLException se) {
				if (tx.isActive()) tx.rollback();
				throw se;
			}
		}		
	}
	
	private static ProjectActivity[] getActivitiesFromCloud(ProjectActivityProxy proxy, String filter) throws UnauthorizedException, CloudException {
		// Page size 9999 with page 0 asks for all activities in one page; no further pages are
		// requested.
		proxy.setURLParameter("pageSize", Integer.toString(9999));
		proxy.setURLParameter("page", Integer.toString(0));
		CloudRecord queryParams = new CloudRecord();
		queryParams.addParam("Filter", filter);
		return proxy.get("TripTracker.ProjectActivity", queryParams);
	}
}
