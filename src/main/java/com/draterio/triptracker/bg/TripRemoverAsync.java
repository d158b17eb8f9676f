/*
 * Deletes every trip whose row id is passed to the task, all in one transaction, and returns null
 * on success or an error string.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Trip;

public final class TripRemoverAsync extends ConfigAwareAsyncTask<Long, Void, String> {

	private Context context;

	public TripRemoverAsync(ConfigAwareActivity confAware) {
		super(confAware);
		// The cast throws ClassCastException if confAware is not an Activity.
		this.context = ((Activity)confAware).getApplicationContext();
	}

	@Override
	protected String doInBackground(Long... args) {
		String result = null;

		Transaction tx = DbHelper.createTransaction(context);

		try {
			tx.begin();
			
			// Removal is all or nothing: any exception skips the commit, and the finally block
			// rolls back the trips already deleted.
			for (Long rowId : args) {
				removeTrip(tx, rowId);
			}
			
			tx.commit();
		} catch (Exception e) {
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
		}

		return result;
	}
	
	private void removeTrip(Transaction tx, long rowId) throws SQLException {
		// A row id with no matching trip is skipped rather than treated as an error.
		Trip t = Trip.getByRowId(tx, rowId);
		if (t != null) {
			t.delete(tx);
		}
	}
}
