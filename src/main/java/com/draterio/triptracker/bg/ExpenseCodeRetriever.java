/*
 * Replaces the local expense codes with the cloud's list, fetched in pages of 200. The old rows
 * are deleted only when page 0 arrives non-empty and without error, and that delete commits
 * together with page 0's saves. If page 0 carries an error, nothing is deleted and SQLException is
 * raised. An error on a later page raises SQLException too, but the pages already committed stay
 * stored. For example, 430 codes arrive as pages of 200, 200 and 30, and the short last page ends
 * the loop.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.ExpenseCode;
import com.draterio.triptracker.storage.ExpenseCodeProxy;

final class ExpenseCodeRetriever {
	private static final String TAG = ExpenseCodeRetriever.class.getSimpleName();
	
	static void getExpenseCodes(Context context) throws SQLException, UnauthorizedException, CloudException {
		int pageSize = 200;
		int page = 0;
		
		ExpenseCodeProxy proxy = new ExpenseCodeProxy(context);
		ExpenseCode[] results = getFromCloud(proxy, pageSize, page);
		
		Transaction tx = DbHelper.createTransaction(context);
		
		// begin delete first of all if we have successful cloud data
		if (results != null && results.length > 0 && results[0].hasError() == false) {
			try {
				tx.begin();
				ExpenseCode.deleteAll(tx);
			}
			catch (SQLException se) {
				if (tx.isActive()) tx.rollback();
				throw se;
			}
		}

		while (results != null) {
			if (results.length > 0) {
				if (results[0].hasError()) {
					throw new SQLException(results[0].getError().getErrorText());
				}

				try {
					// Later pages start a new transaction, since the one shared with the delete
					// was committed after page 0.
					if (page > 0) {
						tx = DbHelper.createTransaction(context);
						tx.begin();
					}
					for (ExpenseCode ec : results) {
						ec.save(tx);
					}
					tx.commit();
				}
				catch (SQLException se) {
					if (tx.isActive()) tx.rollback();
					throw se;
				}
			}

			// check to see if there are more pages to fetch
			if (results.length == pageSize) {
				page++;
				results = getFromCloud(proxy, pageSize, page);
			} else {
				results = null;
			}
		}
	}
	
	/**
	 * Sets the paging URL parameters on the reused proxy for each call.
	 */
	private static ExpenseCode[] getFromCloud(ExpenseCodeProxy proxy, int pageSize, int page) throws UnauthorizedException, CloudException{
		proxy.setURLParameter("pageSize", Integer.toString(pageSize));
		proxy.setURLParameter("page", Integer.toString(page));
		return proxy.get("TripTracker.ExpenseCode", new CloudRecord());
	}
}
