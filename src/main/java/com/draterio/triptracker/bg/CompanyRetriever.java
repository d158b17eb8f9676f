/*
 * Replaces the local companies with the cloud's list, in pages of 200, and keeps one company
 * marked as current. The company that was current before, if any, is matched by company id in the
 * new data. If there was none, each record flagged as default is marked instead. The old rows are
 * deleted in the same transaction as page 0's saves, and each later page commits on its own.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Company;
import com.draterio.triptracker.storage.CompanyProxy;

final class CompanyRetriever {
	private static final String TAG = CompanyRetriever.class.getSimpleName();

	static void getCompanies(Context context) throws SQLException, UnauthorizedException, CloudException {
		int pageSize = 200;
		int page = 0;

		boolean currentSet = false;
		Company currentCompany;
		// Must be read before deleteAll below removes the old rows.
		currentCompany = Company.getCurrent(context);
		
		CompanyProxy proxy = new CompanyProxy(context);
		
		// get first page
		Company[] results = getFromCloud(proxy, pageSize, page);
		
		Transaction tx = DbHelper.createTransaction(context);
		
		// begin delete first of all if we have successful cloud data
		if (results != null && results.length > 0 && results[0].hasError() == false) {
			try {
				tx.begin();
				Company.deleteAll(tx);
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
					if (page > 0) {
						tx = DbHelper.createTransaction(context);
						tx.begin();
					}
					
					for (Company c : results) {
						// For example, with no current company the cloud's default record is
						// marked; with current id 10, the record with id 10 is marked.
						if (currentCompany == null) {
							if (c.isDefault()) {
								c.setCurrent(true);
								currentSet = true;
							}
						} else if (currentCompany.getCompanyId().equals(c.getCompanyId())) {
							c.setCurrent(true);
							currentSet = true;
						}
						
						c.save(tx);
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
			}
			else {
				results = null;
			}
		}
		
		// Reached when the old current company is absent from the new list, or when no record was
		// flagged default. The stored default is then marked in its own transaction; if getDefault
		// returns null, no company is marked.
		if (!currentSet) {
			Company defaultCompany = Company.getDefault(context);
			if (defaultCompany != null) {
				defaultCompany.setCurrent(true);
				
				// default company didn't exist among the company objects
				tx = DbHelper.createTransaction(context);
				try {
					tx.begin();
					defaultCompany.save(tx);
					tx.commit();
				}
				catch (SQLException se) {
					if (tx.isActive()) tx.rollback();
					throw se;
				}
			}
		}
	}
	
	private static Company[] getFromCloud(CompanyProxy proxy, int pageSize, int page) throws UnauthorizedException, CloudException {
		proxy.setURLParameter("pageSize", Integer.toString(pageSize));
		proxy.setURLParameter("page", Integer.toString(page));
		return proxy.get("TripTracker.Company", new CloudRecord());
	}
}
