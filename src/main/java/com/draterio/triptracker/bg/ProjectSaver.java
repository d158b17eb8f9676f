/*
 * Saves one Project in its own transaction and commits on success. On SQLException it rolls back
 * if the transaction is still active and rethrows.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Project;

final class ProjectSaver {

	static void saveProject(Context context, Project project) throws SQLException {

		Transaction tx = DbHelper.createTransaction(context);

		try {
			tx.begin();

			project.save(tx);
			tx.commit();
		} catch (SQLException se) {
			if (tx.isActive()) {
				tx.rollback();
			}

			throw se;
		}
	}

}
