/*
 * Copies five settings from the first cloud configuration record into the local Configuration and
 * saves it in one transaction: allowance calculation, project handling, media handling, forced
 * default company and one trip per report. If the cloud returns nothing, or the first record
 * carries an error, the local configuration is left as it was and no exception is raised.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.cloud.CloudConfiguration;
import com.draterio.triptracker.cloud.CloudConfigurationProxy;
import com.draterio.triptracker.storage.Configuration;

final class CloudConfigurationRetriever {
	private static final String TAG = CloudConfigurationRetriever.class.getSimpleName();
	
	static void getCloudConfiguration(Context context) throws SQLException, UnauthorizedException, CloudException {
		CloudConfiguration[] results = getFromCloud(context);
		
		if (results != null && results.length > 0 && results[0].hasError() == false) {

			// only act on first record
			Configuration localConfig = Configuration.get(context);
			CloudConfiguration configFromCloud = results[0];
			Transaction tx = DbHelper.createTransaction(context);
			try {
				// These setters change the in-memory Configuration before the transaction begins,
				// so a failed save leaves the object modified but not stored.
				localConfig.setCalculateAllowance(configFromCloud.calculateAllowances);
				localConfig.setProjectHandling(configFromCloud.projectHandling);
				localConfig.setCanHandleMedia(configFromCloud.canHandleMedia);
				localConfig.setForceDefaultCompany(configFromCloud.forceDefaultCompany);
				localConfig.setOnlyOneTripPerReport(configFromCloud.oneTripPerReport);
				
				tx.begin();
				localConfig.save(tx);
				tx.commit();
			}
			finally{
				// The transaction is still active here only when begin or save failed before the
				// commit. The exception keeps propagating after the rollback.
				if (tx.isActive()){
					Log.e(TAG, "Database error when saving configuration");
					tx.rollback();
				}
			}
		}
	}
	
	private static CloudConfiguration[] getFromCloud(Context context) throws UnauthorizedException, CloudException{
		CloudConfigurationProxy proxy = new CloudConfigurationProxy(context);
		// A page size of 1 is enough, because only the first record is used.
		proxy.setURLParameter("pageSize", "1");
		proxy.setURLParameter("page", "0");
		return proxy.get("TripTracker.TripTrackerConfiguration", new CloudRecord());
	}
}
