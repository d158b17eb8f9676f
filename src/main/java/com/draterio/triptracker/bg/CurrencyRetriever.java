/*
 * Replaces the local currency table with the cloud's currency codes, fetched in pages of 400. The
 * delete of old rows and the saves of page 0 commit together in one transaction, and each later
 * page is saved in its own transaction. A page whose first record reports an error raises
 * SQLException with that text. Paging ends at the first page holding fewer than 400 records, so
 * exactly 800 currencies take three requests, the last returning none.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Currency;
import com.draterio.triptracker.storage.CurrencyProxy;

final class CurrencyRetriever {
	private static final String TAG = CurrencyRetriever.class.getSimpleName();
	
	static void getCurrencies(Context context) throws SQLException, UnauthorizedException, CloudException {
		int pageSize = 400;
		int page = 0;
		
		CurrencyProxy proxy = new CurrencyProxy(context);
		Currency[] results = getFromCloud(proxy, pageSize, page);
		
		Transaction tx = DbHelper.createTransaction(context);
		
		// begin delete first of all if we have successful cloud data
		if (results != null && results.length > 0 && results[0].hasError() == false) {
			try {
				tx.begin();
				Currency.deleteAll(tx);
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
					// Page 0 continues the transaction begun for deleteAll; later pages begin a
					// fresh one because the previous one has been committed.
					if (page > 0) {
						tx = DbHelper.createTransaction(context);
						tx.begin();
					}
					for (Currency ec : results) {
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
	 * Sets the paging URL parameters on the shared proxy before each request.
	 */
	private static Currency[] getFromCloud(CurrencyProxy proxy, int pageSize, int page) throws UnauthorizedException, CloudException{
		proxy.setURLParameter("pageSize", Integer.toString(pageSize));
		proxy.setURLParameter("page", Integer.toString(page));
		return proxy.get("TripTracker.CurrencyCode", new CloudRecord());
	}
}
