/*
 * Deletes stored trips older than the configured number of days, but only those already sent or
 * locked. The day count comes from a preference stored as text, and its default of -1 turns
 * deletion off. Each trip is removed in its own transaction, so a failure on one trip is logged
 * and the loop moves on to the rest.
 */
package com.draterio.triptracker.bg;

import android.content.Intent;
import android.util.Log;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.Constants;
import com.draterio.triptracker.TransferState;
import com.draterio.triptracker.storage.Trip;

import java.util.List;

public class OldTripsRemoverService extends AwakeIntentService {
	private static final String TAG = OldTripsRemoverService.class.getSimpleName();
	
	public OldTripsRemoverService() {
		super("OldTripsRemoverService");
	}
	
	@Override
	protected void doWorkWhileAwake(Intent intent) {
		// first figure out which trips are too old
		int days = Integer.parseInt(PropertyUtils.get(this, 
				Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, 
				"-1"));
		if (days >= 0) {
			List<Trip> oldTrips = Trip.getOlderThanDays(this, days);
			for (Trip trip : oldTrips) {
				// if the trip is not yet sent, then don't delete it
				if (isToBeDeleted(trip)) {

					/*
					 * Reload the trip by its rowId inside the transaction
					 * before deleting it.
					 */
					Transaction tx = DbHelper.createTransaction(this);
					try {
						tx.begin();
						// Reloading inside the transaction means a trip that is already gone is
						// skipped rather than deleted; the commit still runs.
						Trip tripToDelete = Trip.getByRowId(tx, trip.getRowId());
						if (tripToDelete != null) {
							tripToDelete.delete(tx);
						}
						tx.commit();
					}
					catch (Exception e) {
						Log.e(TAG, "Error deleting old trip", e);
					}
					finally {
						// The transaction is still active only when an exception prevented the
						// commit.
						if (tx.isActive()) {
							tx.rollback();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unsent trips in any other transfer state are kept.
	 */
	private boolean isToBeDeleted(Trip t) {
		return (t.getTransferState() == TransferState.SENT_OK || t.getTransferState() == TransferState.LOCKED);
	}
}
