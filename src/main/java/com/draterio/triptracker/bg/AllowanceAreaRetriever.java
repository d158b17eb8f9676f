/*
 * Replaces the local allowance areas with the cloud's list, fetched in pages of 400, and then
 * rebuilds the home areas. The delete of old rows and the saves of page 0 share one transaction,
 * which is committed after page 0 is saved, so the table is emptied and refilled together. Each
 * later page gets its own transaction. A page whose first record carries an error raises
 * SQLException with its text. Paging stops at the first page shorter than 400, so 950 areas take
 * pages 0, 1 and 2 (400, 400 and 150).
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.AllowanceArea;
import com.draterio.triptracker.storage.AllowanceAreaProxy;

final class AllowanceAreaRetriever {
	private static final String TAG = AllowanceAreaRetriever.class.getSimpleName();
	
	static void getAllowanceAreas(Context context) throws SQLException, UnauthorizedException, CloudException {
		int pageSize = 400;
		int page = 0;
		
		AllowanceAreaProxy proxy = new AllowanceAreaProxy(context);
		AllowanceArea[] results = getFromCloud(proxy, pageSize, page);
		
		Transaction tx = DbHelper.createTransaction(context);
		
		// begin delete first of all if we have successful cloud data
		if (results != null && results.length > 0 && results[0].hasError() == false) {
			try {
				tx.begin();
				AllowanceArea.deleteAll(tx);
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
					// Page 0 reuses the transaction opened for the delete; later pages need a
					// fresh one because the previous one was already committed.
					if (page > 0) {
						tx = DbHelper.createTransaction(context);
						tx.begin();
					}
					for (AllowanceArea aa : results) {
						aa.save(tx);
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

		// create the home areas
		tx = DbHelper.createTransaction(context);
		// Home areas are created in a separate transaction after all pages are stored, and this
		// also runs when the cloud returned no areas at all.
		try {
			tx.begin();
			AllowanceArea.createHomeAreas(context, tx, false);
			tx.commit();
		}
		catch (SQLException se) {
			if (tx.isActive()) tx.rollback();
			throw se;
		}
	}

	/**
	 * Overwrites the paging URL parameters on the shared proxy before each request, so every call
	 * carries the current page number.
	 */
	private static AllowanceArea[] getFromCloud(AllowanceAreaProxy proxy, int pageSize, int page) throws UnauthorizedException, CloudException {
		proxy.setURLParameter("pageSize", Integer.toString(pageSize));
		proxy.setURLParameter("page", Integer.toString(page));
		return proxy.get("TripTracker.AllowanceArea", new CloudRecord());
	}
}
