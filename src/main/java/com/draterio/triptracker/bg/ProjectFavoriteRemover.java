/*
 * Removes a stored project in one transaction: first the rows handled by ProjectActivity.delete
 * for its project and sub-project ids, then the Project row with its row id.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;

final class ProjectFavoriteRemover {

	static void removeProject(Context context, Project project) throws SQLException {

		Transaction tx = DbHelper.createTransaction(context);
		try {
			tx.begin();

			ProjectActivity.delete(tx, project.getProjectId(), project.getSubProjectId());
			
			//Delete project
			tx.delete(Project.TABLE_NAME, "_id = ?", new String[]{Long.toString(project.getRowId())});
			
			tx.commit();
		} catch (SQLException se) {
			// Only SQLException is caught; the rollback also undoes the first delete if the second
			// one fails, and the exception is rethrown.
			if (tx.isActive()) {
				tx.rollback();
			}

			throw se;
		}
	}

}
