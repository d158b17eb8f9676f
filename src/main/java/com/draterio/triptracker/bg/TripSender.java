/*
 * Uploads locally stored trips that are waiting for transfer to a remote expense service, running
 * as an awake intent service. doWorkWhileAwake picks the waiting trips, marks each one IN_TRANSIT
 * in its own transaction and hands it to transferTripToIFS. That method sends the header first,
 * then mileages, receipts with their pictures, route legs and allowances, and finally confirms or
 * finalizes the expense and reads back its total. After each remote call the item and the trip are
 * saved together, and a business error stops the sequence and asks the server to remove the
 * partial expense through deleteFailedTrip. Trips in try-me mode skip the network and get locally
 * built results. The config and context fields are set in doWorkWhileAwake and read by the
 * helpers, so the helpers depend on that call order.
 */
package com.draterio.triptracker.bg;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.CloudResource;
import com.draterio.apputils.CloudResourceProxy;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.SDCardHandler;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.Utils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.R;
import com.draterio.triptracker.TransferState;
import com.draterio.triptracker.TripState;
import com.draterio.triptracker.TripTrackerApplication;
import com.draterio.triptracker.TripType;
import com.draterio.triptracker.UtilsTripTracker;
import com.draterio.triptracker.cloud.CloudAllowance;
import com.draterio.triptracker.cloud.CloudAllowanceProxy;
import com.draterio.triptracker.cloud.CloudExpenseHeader;
import com.draterio.triptracker.cloud.CloudExpenseHeaderProxy;
import com.draterio.triptracker.cloud.CloudMedia;
import com.draterio.triptracker.cloud.CloudMediaProxy;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Currency;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.DeductionAndBenefit;
import com.draterio.triptracker.storage.Mileage;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.Receipt;
import com.draterio.triptracker.storage.TravelEvent;
import com.draterio.triptracker.storage.Trip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TripSender extends AwakeIntentService {

	private static final String TAG = TripSender.class.getSimpleName();
	/**
	 * Appended once after each day's block in createAllowanceDetails to close that day's record in
	 * the Days parameter.
	 */
	private static char REC_SEP = 0x1e;
	/**
	 * Appended after the date and after every flag within one day's record, so each record ends
	 * with a field separator immediately followed by the record separator.
	 */
	private static char FIELD_SEP = 0x1f;
	/**
	 * Longest edge, in pixels, above which resizeImage subsamples the picture before it is
	 * uploaded.
	 */
	private static int MAX_IMAGE_EDGE_SIZE = 1024;
	/**
	 * Quality argument handed to Bitmap.compress, on its 0 to 100 scale, for uploaded receipt
	 * pictures.
	 */
	private static int JPEG_QUALITY_INDEX = 50;
	/**
	 * Loaded once per run in doWorkWhileAwake, and only when at least one trip is waiting; the
	 * create and allowance helpers read it, so they must not run before it is set.
	 */
	private Configuration config;
	/**
	 * Application context captured at the start of doWorkWhileAwake and used for every database
	 * transaction and cloud proxy created in this class.
	 */
	private Context context;

	public TripSender() {
		super("TripSender");
	}

	/**
	 * Handles each intent. Unless the application is in trying mode, it stops early when the local
	 * database does not belong to the current account or when the device is offline. Each waiting
	 * trip is read again by row id inside a fresh transaction, so the state change works on the
	 * stored row rather than on the listed copy.
	 */
	@Override
	protected void doWorkWhileAwake(Intent intent) {
		TripTrackerApplication tripTrackerApplication = (TripTrackerApplication) this.getApplicationContext();
		// Trying mode bypasses both the account check and the connectivity check below.
		boolean isTrying = tripTrackerApplication.isTrying();
		context = getApplicationContext();

		if (!isTrying && !DbHelper.isDbValidForAccount(context, AccountHelper.getCurrentAccount(context))) {
			return;
		}
		if (!isTrying && !Utils.isOnline(context)) {
			return;
		}

		List<Trip> trips = Trip.getWaitingForTransfer(context);

		if (trips.size() > 0) {
			config = Configuration.get(context);
		}
				
		for (Trip currentTrip : trips) {
			Transaction tx;
			Trip trip = null;
			
			tx = DbHelper.createTransaction(context);
			try {
				tx.begin();
				trip = Trip.getByRowId(tx, currentTrip.getRowId());
				// Only trips whose stored state differs from NOT_SENT are moved to IN_TRANSIT,
				// with the message cleared and the transfer time stamped. A NOT_SENT trip is
				// committed unchanged and then skipped by the check after this block.
				if(trip.getTransferState() != TransferState.NOT_SENT){
					trip.setTransferState(TransferState.IN_TRANSIT);
					trip.setTransferMessage(null);
					trip.setTransferDate(new Date());
					trip.save(tx);
				}
				tx.commit();
			} finally {
				// If the commit did not complete because something threw, the trip reference is
				// dropped and the exception still leaves the loop, so the remaining trips are not
				// processed in this run.
				if (tx.isActive()) {
					trip = null;
					tx.rollback();
				}
			}
			
			// Only a trip that was committed as IN_TRANSIT is sent.
			if(trip != null && trip.getTransferState() == TransferState.IN_TRANSIT){
				transferTripToIFS(trip);
			}
		}
	}

	/**
	 * Runs the full upload of one trip as a fixed sequence: header, mileages, receipts and
	 * pictures, route legs, allowance, confirm or finalize, then total. After each step the trip
	 * is saved, and on failure the partial server expense is removed and the method returns. The
	 * finally block runs on every exit, including the early returns and the caught exceptions: it
	 * turns a trip still IN_TRANSIT back to QUEUED so a later run retries it, marks a fully sent
	 * trip as finished, and saves the trip.
	 */
	private void transferTripToIFS(Trip trip) {
		Log.d("TransferState",trip.getTransferState().toString());
	
		boolean isFailed = false;
		List<TravelEvent> eventList = null;
		Transaction tx;

		String mediaLibraryId = "";
		String ifsappObjId = null;
		boolean canHandleMedia = false;
		
		// Events are loaded once, before the try, so that the header's abroad stamps and the route
		// legs both use the same list.
		eventList = TravelEvent.getAllAsList(context, trip);
		try {
			if (!trip.isTryMe() && !Utils.isOnline(context)) {
				return;
			}

			// A trip that already carries an expense id or a temporary UUID is treated as an
			// earlier attempt, and its server copy is removed first. When removal is refused, the
			// state set by deleteFailedTrip is saved and this attempt ends.
			if (trip.getExpenseId() != null || trip.getTempUUID() != null) {
				if (!deleteFailedTrip(trip)) {
					tx = DbHelper.createTransaction(context);
					try {
						tx.begin();
						trip.save(tx);
						tx.commit();
					} finally {
						if (tx.isActive())
							tx.rollback();
					}
					return;
				}
			}
			
			// The temporary UUID survives retries and is only created when missing or empty, so
			// the REMOVE, FINALIZE and CONFIRM requests all carry the same value.
			if (trip.getTempUUID() == null || trip.getTempUUID().isEmpty()) {
				trip.setTempUUID(UUID.randomUUID().toString());
			}

			// The UUID is persisted before the header is created; if this save fails, the method
			// returns without contacting the server.
			tx = DbHelper.createTransaction(context);
			try {
				tx.begin();
				trip.save(tx);
				tx.commit();
			} finally {
				if (tx.isActive()) {
					isFailed = true;
					tx.rollback();
				}
			}
			
			if (isFailed) {
				return;
			}

			// On success the expense id, the object id and the media flag from the header response
			// are kept, because every later request and the picture upload need them.
			CloudExpenseHeader header = createExpenseHeader(trip, eventList);
			if (header.hasError()) {
				trip.setTransferState(TransferState.BUSINESS_ERROR);
				trip.setTransferMessage(header.getError().getErrorText());
				trip.setHeaderTransferState(TransferState.BUSINESS_ERROR);
				trip.setHeaderTransferMessage(header.getError().getErrorText());
				isFailed = true;
			} else {
				trip.setExpenseId(header.expenseId);
				ifsappObjId = header.ifsappObjId;
				canHandleMedia = header.canHandleMedia;
				trip.setHeaderTransferState(TransferState.SENT_OK);
			}
			
			tx = DbHelper.createTransaction(context);
			try {
				tx.begin();
				trip.save(tx);
				tx.commit();
			} finally {
				if (tx.isActive()) {
					isFailed = true;
					tx.rollback();
				}
			}
					
			// Either a header error or a failed save asks the server to remove what was created,
			// then stops.
			if (isFailed) {	
				deleteFailedTrip(trip);
				return;
			}
			
			List<Mileage> mileageList = Mileage.getAllAsList(context, trip);
			// transfer mileage
			for (Mileage mileage : mileageList) {
				CloudResource result = createMileage(trip, mileage);
				if (result.hasError()) {
					mileage.setTransferState(TransferState.BUSINESS_ERROR);
					mileage.setTransferMessage(result.getError().getErrorText());
					if (!isFailed) {
						trip.setTransferState(TransferState.BUSINESS_ERROR);
						trip.setTransferMessage(result.getError().getErrorText());
						isFailed = true;
					}
				} else {
					mileage.setTransferState(TransferState.SENT_OK);
				}

				tx = DbHelper.createTransaction(context);
				try {
					tx.begin();
					mileage.save(tx);
					trip.save(tx);
					tx.commit();
				} finally {
					if (tx.isActive()) {
						isFailed = true;
						tx.rollback();
					}
				}
				
				if (isFailed) {
					deleteFailedTrip(trip);
					return;
				}
			}
					
			// Receipts follow the same pattern as mileages: one request per receipt, and the
			// receipt and the trip are saved together before any failure ends the transfer.
			List<Receipt> receiptList = Receipt.getAllAsList(context, trip);
			for (Receipt receipt : receiptList) {
				CloudResource result = createExpenseDetails(trip, receipt);
				if (result.hasError()) {
					receipt.setXferState(TransferState.BUSINESS_ERROR);
					receipt.setXferMsg(result.getError().getErrorText());
					if (!isFailed) {
						trip.setTransferState(TransferState.BUSINESS_ERROR);
						trip.setTransferMessage(result.getError().getErrorText());
						isFailed = true;
					}
				} else {
					receipt.setXferState(TransferState.SENT_OK);
				}

				tx = DbHelper.createTransaction(context);
				try {
					tx.begin();
					receipt.save(tx);
					trip.save(tx);
					tx.commit();
				} finally {
					if (tx.isActive()) {
						isFailed = true;
						tx.rollback();
					}
				}

				if (isFailed) {
					deleteFailedTrip(trip);
					return;
				}
				
				// Pictures are uploaded only when the header response said the server can handle
				// media. In try-me mode the header sets that flag to false, so no picture is sent.
				if (canHandleMedia) {
					String fileName = receipt.getPictureFile();
					if (fileName != null) {
						if (SDCardHandler.fileExists(fileName)) {
							boolean imgFailed = true;
							int imgCount = 0;
							// Each image is tried up to 10 times. Only the tenth failure marks the
							// picture and the trip as failed and raises a notification. When the
							// trip has already failed, no notification is sent.
							while (imgFailed && imgCount < 10) {
								// The name is the part of the path after the last slash; for
								// example, /pics/r1.jpg gives r1.jpg. It is sent as the
								// description only when the receipt has an empty description.
								String imageName = fileName.substring(fileName.lastIndexOf(("/")) + 1);
								CloudMedia picResult;
								if (receipt.getDescription().equals("")) {
									picResult = createMedia(trip, "IMAGE", fileName, imageName, mediaLibraryId, ifsappObjId);
								} else {
									picResult = createMedia(trip, "IMAGE", fileName, receipt.getDescription(), mediaLibraryId, ifsappObjId);
								}
								if (picResult.hasError()) {
									imgCount++;
									if (imgCount == 10) {
										receipt.setPictureXferState(TransferState.BUSINESS_ERROR);
										receipt.setPictureXferMsg(picResult.getError().getErrorText());
										if (!isFailed) {
											trip.setTransferState(TransferState.BUSINESS_ERROR);
											trip.setTransferMessage(picResult.getError().getErrorText());
											isFailed = true;
											
											// Notification id 0 is reused, so a later failure
											// notification replaces an earlier one that is still
											// shown.
											NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
												.setSmallIcon(R.drawable.launch_icon)
												.setContentTitle("Image upload failed.")
												.setContentText("Image upload failed for " + trip.getPurpose() + " in " + receipt.getDescription());
											builder.setAutoCancel(true);
											NotificationManager notificationManager =
											    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
											notificationManager.notify(0, builder.build());
										}
									}				
									// imgFailed stays true, so the loop tries the same picture
									// again until the count reaches 10.
									continue;
								} else {
									receipt.setPictureXferState(TransferState.SENT_OK);
									imgFailed = false;
								}
							}

							// The picture state is saved together with the trip once, after the
							// retry loop ends, whether the upload succeeded or failed.
							tx = DbHelper.createTransaction(context);
							try {
								tx.begin();
								receipt.save(tx);
								trip.save(tx);
								tx.commit();
							} finally {
								if (tx.isActive()) {
									isFailed = true;
									tx.rollback();
								}
							}
						}
						// This check runs for every receipt that has a picture file name, even
						// when the file is missing and nothing was uploaded.
						if (isFailed) {
							deleteFailedTrip(trip);
							return;
						}
					}
				}
			}

			// Calculate Route
			TripType tripType = trip.getTripType();
			// Route legs are sent only for international trips when allowances are calculated.
			// Each pair of neighbouring events forms one leg: with three events, legs (0,1) and
			// (1,2) are sent, and the state is recorded on the first event of each pair. A list of
			// fewer than two events sends nothing.
			if (tripType == TripType.INTERNATIONAL && config.calculateAllowance()) {
				int listSize = eventList.size() ;
				int listIndex;
				for (listIndex = 0; listIndex < (listSize-1); ++listIndex) {
					TravelEvent current = eventList.get(listIndex);
					TravelEvent next = eventList.get(listIndex+1);
			
					CloudResource result = createTravelEvent(trip, current, next);
					if (result.hasError()) {
						current.setXferState(TransferState.BUSINESS_ERROR);
						current.setXferMsg(result.getError().getErrorText());
						if (!isFailed) {
							trip.setTransferState(TransferState.BUSINESS_ERROR);
							trip.setTransferMessage(result.getError().getErrorText());
							isFailed = true;
						}
					} else {
						current.setXferState(TransferState.SENT_OK);
					}

					tx = DbHelper.createTransaction(context);
					try {
						tx.begin();
						current.save(tx);
						trip.save(tx);
						tx.commit();
					} finally {
						if (tx.isActive()) {
							isFailed = true;
							tx.rollback();
						}
					}
					
					if (isFailed) {
						deleteFailedTrip(trip);
						return;
					}
					
				}
			}
				
			// Allowance
			if (config.calculateAllowance() && 
					tripType != TripType.ENTERTAINMENT_ONLY && 
					tripType != TripType.EXPENSE_ONLY && 
					tripType != TripType.MILEAGE_ONLY) {
				// Per-day deductions are read from local storage. The server's total allowance is
				// stored on the trip only when it answers with allowanceAllowed equal to "1"; any
				// other answer leaves the stored amount unchanged.
				List<DeductionAndBenefit> list = DeductionAndBenefit.getAllAsList(this, trip);
				CloudAllowance allowance = createAllowances(trip, list);
				if (allowance.hasError()) {
					if (!isFailed) {
						trip.setTransferState(TransferState.BUSINESS_ERROR);
						trip.setTransferMessage(allowance.getError().getErrorText());
						isFailed = true;
					}
				} else if ("1".equals(allowance.allowanceAllowed)) {
					trip.setAllowanceAmount(allowance.totalAllowanceAmount);
				}

				tx = DbHelper.createTransaction(context);
				try {
					tx.begin();
					trip.save(tx);
					tx.commit();
				} finally {
					if (tx.isActive()) {
						isFailed = true;
						tx.rollback();
					}
				}
				
				if (isFailed) {
					deleteFailedTrip(trip);
					return;
				}
			}
			
			// Confirm Expense
			if (trip.getConfirmFlag()) {
				// Confirming sets SENT_OK itself on success; without the confirm flag,
				// finalizeTransfer sets the state instead. A confirm error removes the server
				// expense and ends the transfer.
				CloudResource result = confirmExpense(trip);
				if (result.hasError() && !isFailed) {
					trip.setTransferState(TransferState.BUSINESS_ERROR);
					trip.setTransferMessage(result.getError().getErrorText());
					isFailed = true;
					deleteFailedTrip(trip);
					return;
				}
			} else 
				finalizeTransfer(trip);

			// The server total is read back after confirming or finalizing and is stored as the
			// trip total. An error here marks both the trip and its header as failed.
			CloudExpenseHeader newHeader = readDetailGrossAmountHeader(trip);
			if (newHeader.hasError()) {
				trip.setTransferState(TransferState.BUSINESS_ERROR);
				trip.setTransferMessage(newHeader.getError().getErrorText());
				trip.setHeaderTransferState(TransferState.BUSINESS_ERROR);
				trip.setHeaderTransferMessage(newHeader.getError().getErrorText());
				isFailed = true;
			} else {
				trip.setTotalAmount(newHeader.totalDetailGrossAmount);
				trip.setHeaderTransferState(TransferState.SENT_OK);
			}
			
			tx = DbHelper.createTransaction(context);
			try {
				tx.begin();
				trip.save(tx);
				tx.commit();
			} finally {
				if (tx.isActive()) {
					isFailed = true;
					tx.rollback();
				}
			}
			
			if (isFailed) {
				deleteFailedTrip(trip);
				return;
			}
		} catch (UnauthorizedException e) {
			return;
		} catch (OfflineException e) {
			// offline: the trip is left queued for a later attempt
		} catch (CloudException ex) {
			Log.e(TAG, "error: Transfer fail - general fail: " + ex.getMessage());
			return;
		} catch (Exception e) {
			Log.e(TAG, "Unknown error: " + e.getMessage());
			return;
		} finally {
			// A trip still IN_TRANSIT here was neither failed nor completed, so it goes back to
			// the queue for the next run.
			if (trip.getTransferState() == TransferState.IN_TRANSIT) {
				trip.setTransferState(TransferState.QUEUED);
			}

			// A fully sent trip is marked finished, and the finished state is chosen by its
			// confirm flag.
			if (!isFailed && trip.getTransferState() == TransferState.SENT_OK) {
				if(trip.getConfirmFlag()){
					trip.setTripState(TripState.FINISHED_CONFIRM);
				} else {
					trip.setTripState(TripState.FINISHED_DO_NOT_CONFIRM);
				}
			}
			
			tx = DbHelper.createTransaction(context);
			try {
				tx.begin();
				trip.save(tx);
				tx.commit();
			} finally {
				if (tx.isActive())
					tx.rollback();
			}
		}
	}

	/**
	 * Asks the header endpoint for the expense total with Action FETCHTOTAL, requests one record
	 * on one page, and uses the first element of the response. In try-me mode a fixed local header
	 * is returned instead, with its expense id built from the current time in seconds.
	 */
	private CloudExpenseHeader readDetailGrossAmountHeader(Trip trip)
			throws CloudException {
		CloudExpenseHeader header;
		if (trip.isTryMe()) {
			header = new CloudExpenseHeader();
			header.canHandleMedia = false;
			header.expenseId = Long.toString(new Date().getTime() / 1000);
			header.ifsappObjId = "12345";
			header.totalDetailGrossAmount = 21345d;
		} else {
			CloudRecord rec = new CloudRecord();
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("Action", "FETCHTOTAL");

			CloudExpenseHeaderProxy proxy = new CloudExpenseHeaderProxy(context);
			proxy.setURLParameter("pageSize", Integer.toString(1));
			proxy.setURLParameter("page", Integer.toString(1));
			CloudExpenseHeader[] response = proxy.get(
					"TripTracker.TripTrackerHeader", rec);
			header = response[0];
		}

		return header;
	}

	/**
	 * Sends a REMOVE request for the trip's expense and returns whether the transfer may go on. It
	 * returns true in try-me mode and when the server answers OK, and in that case the expense id
	 * is cleared. It returns false on a business error (trip set to BUSINESS_ERROR), on an empty
	 * response, on any other action result (trip set to SENT_OK), or on a CloudException (trip set
	 * to QUEUED). The state it sets is saved by the caller or by the finally block of
	 * transferTripToIFS.
	 */
	private boolean deleteFailedTrip(Trip trip) {
		boolean response = true;
		if (!trip.isTryMe()) {
			CloudRecord rec = new CloudRecord();
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("EmpNo", trip.getEmpNo());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("TempUuid", trip.getTempUUID());
			rec.addParam("Action", "REMOVE");

			CloudExpenseHeader[] responseHeader = null;
			try {
				CloudExpenseHeaderProxy proxy = new CloudExpenseHeaderProxy(context);
				responseHeader = proxy.put("TripTracker.TripTrackerHeader", rec);

				if (responseHeader != null && responseHeader.length > 0) {
					CloudExpenseHeader result = responseHeader[0];
					if (result.hasError()) {
						trip.setTransferState(TransferState.BUSINESS_ERROR);
						trip.setTransferMessage(result.getError().getErrorText());
						response = false;
					} else if ("OK".equals(result.actionResult)) {
						trip.setExpenseId(null);
					} else {
						trip.setTransferState(TransferState.SENT_OK);
						trip.setTransferMessage(null);
						response = false;
					}
				} else {
					response = false;
				}
			} catch (CloudException ex) {
				trip.setTransferState(TransferState.QUEUED);
				response = false;
			}
		}
		return response;
	}

	/**
	 * Sends a FINALIZE request and sets the trip to SENT_OK on success, BUSINESS_ERROR on error,
	 * or QUEUED on a CloudException; an empty response leaves the state unchanged. In try-me mode
	 * it waits six seconds, and the finally block sets SENT_OK even when that sleep is
	 * interrupted.
	 */
	private void finalizeTransfer(Trip trip) {
		if(!trip.isTryMe()){
			CloudRecord rec = new CloudRecord();
			rec.addParam("Route", trip.getInformation());
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("EmpNo", trip.getEmpNo());
			rec.addParam("TempUuid", trip.getTempUUID());
			rec.addParam("Action", "FINALIZE");

			CloudExpenseHeader[] responseHeader = null;
			try{
				CloudExpenseHeaderProxy proxy = new CloudExpenseHeaderProxy(context);
				responseHeader = proxy.put("TripTracker.TripTrackerHeader", rec);
	
				if (responseHeader != null && responseHeader.length > 0) {
					CloudExpenseHeader result = responseHeader[0];
					if (result.hasError()){
						trip.setTransferState(TransferState.BUSINESS_ERROR);
						trip.setTransferMessage(result.getError().getErrorText());
					} else {
						trip.setTransferState(TransferState.SENT_OK);
						trip.setTransferMessage(null);
					}
				}
			} catch (CloudException ex) {
				trip.setTransferState(TransferState.QUEUED);
				trip.setTransferMessage(null);
			}
		} else {
			try{
				Thread.sleep(6000);
			} catch (InterruptedException ex) {
				return;
			} finally {
				trip.setTransferState(TransferState.SENT_OK);
				trip.setTransferMessage(null);
			}
		}
	}

	/**
	 * Builds the CREATE request for the expense header, with the start stamp, company, employee,
	 * organisation, UUID, rule, purpose and route. It returns only the first element of the
	 * response, and the caller checks that element for an error.
	 */
	private CloudExpenseHeader createExpenseHeader(Trip trip, List<TravelEvent> events)
			throws UnauthorizedException, OfflineException, CloudException {
		CloudExpenseHeader header;
		if (trip.isTryMe()) {
			header = new CloudExpenseHeader();
			header.canHandleMedia = false;
			header.expenseId = Long.toString(new Date().getTime() / 1000);
			header.ifsappObjId = "12345";
		} else {
			CloudRecord rec = new CloudRecord();

			rec.addParam("StartStamp", trip.getStartDate());
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("EmpNo", trip.getEmpNo());
			rec.addParam("OrgCode", trip.getOrgCode());
			rec.addParam("TempUuid", trip.getTempUUID());
			rec.addObject("Action", "CREATE");

			// Abroad is "0" for trips that are not international. For international trips it is
			// "1", with the stamps taken from the first departure and the last arrival when both
			// exist; otherwise it is "2", with the trip's own start and end dates.
			if (trip.getTripType() != TripType.INTERNATIONAL) {
				rec.addParam("Abroad", "0");
			} else {
				Date leftHome = null;
				Date backHome = null;

				if (events != null && events.size() > 0) {
					leftHome = events.get(0).getDepartureDate();
					TravelEvent lastEvent = events.get(events.size() - 1);
					backHome = lastEvent.getArrivalDate();
					// An arrival flagged as next day is moved forward 24 hours in milliseconds;
					// for example, an arrival at 23:30 becomes 23:30 on the following day.
					if (lastEvent.isArrivalNextDay()) {
						backHome = new Date(backHome.getTime() + 24 * 60 * 60 * 1000);
					}
				}

				if (leftHome == null || backHome == null) {
					rec.addParam("Abroad", "2");
					rec.addParam("LeftHomeStamp", trip.getStartDate());
					rec.addParam("BackHomeStamp", trip.getEndDate());
				} else {
					rec.addParam("Abroad", "1");
					rec.addParam("LeftHomeStamp", leftHome);
					rec.addParam("BackHomeStamp", backHome);
				}
			}

			rec.addParam("ExpenseRule", trip.getExpenseRule());
			// The project activity is sent only when projects are used and the activity is not the
			// dummy placeholder.
			if(config.getProjectHandling() != Configuration.PROJECT_NOT_USED && !trip.getProjectActivity().equals(Project.DUMMY_ID)){
				rec.addParam("ShortName", trip.getProjectActivity());
			}
			rec.addParam("Purpose", trip.getPurpose());
			// EndStamp is left out entirely when the trip has no end date.
			Date endDate = trip.getEndDate();
			if (endDate != null) {
				rec.addParam("EndStamp", endDate);
			}
			rec.addParam("Route", trip.getInformation());

			CloudExpenseHeaderProxy proxy = new CloudExpenseHeaderProxy(context);
			CloudExpenseHeader[] response = proxy.put(
					"TripTracker.TripTrackerHeader", rec);
			header = response[0];
		}

		return header;
	}

	/**
	 * Sends one receipt as an expense detail line, dated by the receipt's day row. In try-me mode
	 * it returns an empty resource with no request.
	 */
	private CloudResource createExpenseDetails(Trip trip, Receipt receipt)
			throws UnauthorizedException, OfflineException, CloudException {
		CloudResource resource;
		if (trip.isTryMe()) {
			resource = new CloudResource();
		} else {
			Day day = Day.get(context, receipt.getDayId());

			CloudRecord rec = new CloudRecord();
			rec.addParam("AccountDate", day.getDate());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("ExpenseRule", trip.getExpenseRule());
			rec.addParam("OrgCode", trip.getOrgCode());

			rec.addParam("Reference", receipt.getDescription());
			rec.addParam("ExpenseCode", receipt.getExpenseCode());
			rec.addParam("ExpenseCodeDesc", receipt.getExpenseDesc());
			// For periodic reports the receipt's own project activity is sent; for other trip
			// types the trip's activity is sent. In both cases it is sent only when projects are
			// in use and the activity is present and not the dummy id.
			if (trip.getTripType() == TripType.PERIODIC_REPORT) {
				if(config.getProjectHandling() != Configuration.PROJECT_NOT_USED && receipt.getProjectActivity() != null && !receipt.getProjectActivity().equals(Project.DUMMY_ID)){
					rec.addParam("ShortName", receipt.getProjectActivity());
				}
			} else {
				if(config.getProjectHandling() != Configuration.PROJECT_NOT_USED && trip.getProjectActivity() != null && !(trip.getProjectActivity().equals(Project.DUMMY_ID))){					
					rec.addParam("ShortName", trip.getProjectActivity());
				}
			}
			// With a currency code, the amounts go as currency amounts, together with the rate and
			// conversion factor read from the local currency table for the trip's company. Without
			// one, the same totals are sent as both currency and pay amounts.
			if (!TextUtils.isEmpty(receipt.getCurrencyCode())) {
				Currency currency = Currency.get(context, trip.getCompany(),
						receipt.getCurrencyCode());

				rec.addParam("GrossCurrAmount", receipt.getTotalCost());
				rec.addParam("VatCurrAmount", receipt.getTaxAmount());
				rec.addParam("CurrencyCode", currency.getCurrencyCode());
				rec.addParam("CurrRate", currency.getRate());
				rec.addParam("ConvFactor", currency.getConversionFactor());
			} else {
				rec.addParam("GrossCurrAmount", receipt.getTotalCost());
				rec.addParam("VatCurrAmount", receipt.getTaxAmount());
				rec.addParam("GrossPayAmount", receipt.getTotalCost());
				rec.addParam("VatPayAmount", receipt.getTaxAmount());
			}

			CloudResourceProxy proxy = new CloudResourceProxy(context);
			CloudResource[] response = proxy.put(
					"TripTracker.TripTrackerDetail", rec);
			resource = response[0];
		}
		return resource;
	}

	/**
	 * Sends one mileage entry, with its quantity, code, cost and description, dated by its day
	 * row. The project activity follows the same periodic-report rule as receipts.
	 */
	private CloudResource createMileage(Trip trip, Mileage mileage)
			throws UnauthorizedException, OfflineException, CloudException {
		CloudResource resource;
		if (trip.isTryMe()) {
			resource = new CloudResource();
		} else {
			Day day = Day.get(context, mileage.getDayId());

			CloudRecord rec = new CloudRecord();
			rec.addParam("AccountDate", day.getDate());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("ExpenseRule", trip.getExpenseRule());
			rec.addParam("OrgCode", trip.getOrgCode());

			rec.addParam("Reference", mileage.getDescription());
			rec.addParam("Quantity", mileage.getQuantity());
			rec.addParam("MileageCode", mileage.getExpenseCode());
			rec.addParam("MileageCodeCost", mileage.getExpenseCost());
			rec.addParam("MileageCodeDesc", mileage.getExpenseDescription());
			if (trip.getTripType() == TripType.PERIODIC_REPORT) {
				if(config.getProjectHandling() != Configuration.PROJECT_NOT_USED && mileage.getProjectActivity() != null && !mileage.getProjectActivity().equals(Project.DUMMY_ID)){
					rec.addParam("ShortName", mileage.getProjectActivity());
				}
			} else {
				if(config.getProjectHandling() != Configuration.PROJECT_NOT_USED && trip.getProjectActivity() != null && !trip.getProjectActivity().equals(Project.DUMMY_ID)){
					rec.addParam("ShortName", trip.getProjectActivity());
				}
			}
			CloudResourceProxy proxy = new CloudResourceProxy(context);
			CloudResource[] response = proxy.put(
					"TripTracker.TripTrackerMileage", rec);
			resource = response[0];
		}
		return resource;
	}

	/**
	 * Sends one route leg. The arrival comes from current and is moved a day forward when flagged
	 * as next day; the departure comes from next. The same Date is passed for the combined, the
	 * date-only and the time-only parameters, and the area is current's arrival area.
	 */
	private CloudResource createTravelEvent(Trip trip, TravelEvent current,
			TravelEvent next) throws UnauthorizedException, OfflineException,
			CloudException {
		CloudResource resource;
		if (trip.isTryMe()) {
			resource = new CloudResource();
		} else {
			Date actualArrivalDate;
			if (current.isArrivalNextDay()) {
				actualArrivalDate = new Date(current.getArrivalDate().getTime() + 24 * 60 * 60 * 1000);
			} else {
				actualArrivalDate = current.getArrivalDate();
			}
			
			CloudRecord rec = new CloudRecord();
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("Departure", next.getDepartureDate());
			rec.addParam("Arrival", actualArrivalDate);
			rec.addParam("DepartureDate", next.getDepartureDate());
			rec.addParam("DepartureTime", next.getDepartureDate());
			rec.addParam("ArrivalDate", actualArrivalDate);
			rec.addParam("ArrivalTime", actualArrivalDate);
			rec.addParam("Area", current.getArrivalArea());

			CloudResourceProxy proxy = new CloudResourceProxy(context);
			CloudResource[] response = proxy.put(
					"TripTracker.TripTrackerRoute", rec);
			resource = response[0];
		}
		return resource;
	}

	/**
	 * Sends a media record. Only media of type IMAGE carries content, which is produced by
	 * resizeImage; the name sent is the part of the path after the last slash.
	 */
	private CloudMedia createMedia(Trip trip, String mediaType,
			String mediaFileName, String mediaDescription,
			String mediaLibraryId, String ifsappObjId)
			throws UnauthorizedException, OfflineException, CloudException {

		CloudMedia media;
		if (trip.isTryMe()) {
			media = new CloudMedia();
		} else {
			
			String filename = mediaFileName.substring(
					mediaFileName.lastIndexOf("/") + 1, mediaFileName.length());

			CloudRecord rec = new CloudRecord();
			rec.addParam("Name", filename);
			rec.addParam("Description", mediaDescription);
			rec.addParam("MediaItemTypeDb", mediaType);
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("IfsappObjId", ifsappObjId);
			rec.addParam("MediaLibraryId", mediaLibraryId);
			if ("IMAGE".equals(mediaType)){
				rec.addParam("Media", resizeImage(mediaFileName));
			}

			CloudMediaProxy proxy = new CloudMediaProxy(context);
			CloudMedia[] response = proxy.put("TripTracker.TripTrackerMedia", rec);
			media = response[0];
		}

		return media;
	}

	/**
	 * Sends the allowance request for the trip's whole date range. The Days parameter is attached
	 * only when at least one stored deduction exists; otherwise the server receives none.
	 */
	private CloudAllowance createAllowances(Trip trip,
			List<DeductionAndBenefit> allowances) throws UnauthorizedException,
			OfflineException, CloudException {
		CloudAllowance allowance;
		if (trip.isTryMe()) {
			allowance = new CloudAllowance();
		} else {
			CloudRecord rec = new CloudRecord();
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("ExpenseRule", trip.getExpenseRule());
			rec.addParam("StartDate", trip.getStartDate());
			rec.addParam("EndDate", trip.getEndDate());
			rec.addParam("Abroad", trip.getTripType() == TripType.INTERNATIONAL ? "1" : "0");

			if (allowances != null && allowances.size() > 0) {
				rec.addParam("Days", createAllowanceDetails(trip, allowances));
			}

			CloudAllowanceProxy proxy = new CloudAllowanceProxy(context);
			CloudAllowance[] response = proxy.put(
					"TripTracker.TripTrackerAllowance", rec);
			allowance = response[0];
		}
		return allowance;
	}
	
	/**
	 * Serializes one record per day of the trip: the date, written as year-month-day followed by
	 * the literal -00.00.00, then seven 0/1 flags for the three meal deductions, the three taxable
	 * meals and own accommodation. Every field is followed by the field separator, and the record
	 * then ends with the record separator. A three-day trip therefore yields three records of
	 * eight fields each.
	 */
	@SuppressLint("SimpleDateFormat")
	private String createAllowanceDetails(Trip trip, List<DeductionAndBenefit> allowances) {
		DeductionAndBenefit tmp, a;
		List<Day> days = Day.getAllAsList(context, trip);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd-00.00.00");
		StringBuilder sb = new StringBuilder();

		for (Day day : days) {
			a = null;
			for (Iterator<DeductionAndBenefit> it = allowances.iterator(); it.hasNext();) {
				tmp = it.next();
				// The first stored entry whose day id matches this day's row id is used. A day
				// without a stored entry gets a default from day.createDeductionAndBenefit, so
				// every day of the trip is serialized.
				if (tmp.getDayId() == day.getRowId()) {
					a = tmp;
					break;
				}
			}
			if (a == null) 
				a = day.createDeductionAndBenefit();
				
			sb.append(format.format(day.getDate())); sb.append(FIELD_SEP);
			sb.append(a.isDeductBreakfast() ? "1" : "0"); sb.append(FIELD_SEP);
			sb.append(a.isDeductLunch() ? "1" : "0"); sb.append(FIELD_SEP);
			sb.append(a.isDeductDinner() ? "1" : "0"); sb.append(FIELD_SEP);
			sb.append(a.isTaxableBreakfast() ? "1" : "0"); sb.append(FIELD_SEP);
			sb.append(a.isTaxableLunch() ? "1" : "0"); sb.append(FIELD_SEP);
			sb.append(a.isTaxableDinner() ? "1" : "0"); sb.append(FIELD_SEP);
			sb.append(a.isOwnAccommodation() ? "1" : "0"); sb.append(FIELD_SEP);
			sb.append(REC_SEP);
		}

		return sb.toString();
	}

	/**
	 * Sends a CONFIRM request and sets SENT_OK on the trip when the response has no error; an
	 * error leaves the state for the caller to set. In try-me mode it waits six seconds, then sets
	 * SENT_OK and returns an empty resource.
	 */
	private CloudResource confirmExpense(Trip trip)
			throws UnauthorizedException, OfflineException, CloudException {
		CloudResource resource;
		if (trip.isTryMe()) {
			// fake delay in try-me mode
			try {
				Thread.sleep(6000);
			} catch (InterruptedException ex) {
				// lets just ignore this one...
			} finally {
				trip.setTransferState(TransferState.SENT_OK);
				trip.setTransferMessage(null);
			}
			resource = new CloudResource();
		} else {
			CloudRecord rec = new CloudRecord();
			rec.addParam("ExpenseId", trip.getExpenseId());
			rec.addParam("CompanyId", trip.getCompany());
			rec.addParam("EmpNo", trip.getEmpNo());
			rec.addParam("TempUuid", trip.getTempUUID());
			rec.addParam("Route", trip.getInformation());
			rec.addParam("Action", "CONFIRM");

			CloudResourceProxy proxy = new CloudResourceProxy(context);
			CloudResource[] response = proxy.put(
					"TripTracker.TripTrackerHeader", rec);
			if (!response[0].hasError()) {
				trip.setTransferState(TransferState.SENT_OK);
				trip.setTransferMessage(null);
			}
			resource = response[0];
		}
		return resource;
	}
	
	/**
	 * The first decode reads only the bounds. The sample size is 2 raised to the rounded base-2
	 * log of longest edge divided by 1024. For a 4000-pixel edge, the log of 3.9 is about 1.97,
	 * which rounds to 2, giving a factor of 4 and an edge of about 1000. Because it rounds to
	 * nearest, the result can stay above the limit: 2500 gives a factor of 2 and an edge of 1250.
	 */
	private byte[] resizeImage(String fileName) {
		BitmapFactory.Options inOptions = new BitmapFactory.Options();
		BitmapFactory.Options outOptions = new BitmapFactory.Options();
		inOptions.inScaled=false;
		outOptions.inScaled = false;
		int scale;
		Bitmap b;
		Bitmap originalBitmap;
    	inOptions.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(fileName, inOptions);
    	if(inOptions.outHeight > MAX_IMAGE_EDGE_SIZE || inOptions.outWidth > MAX_IMAGE_EDGE_SIZE){
    		scale = (int) Math.pow(2, (int) Math.round(Math.log(MAX_IMAGE_EDGE_SIZE / 
    				(double) Math.max(inOptions.outHeight, inOptions.outWidth)) / Math.log(0.5)));
    		outOptions.inSampleSize = scale;
    		b = BitmapFactory.decodeFile(fileName, outOptions);
    		// Both branches remove the colour from the decoded bitmap before it is rotated and
    		// compressed.
    		originalBitmap = convertToBlackAndWhite(b);
    	} else {
    		outOptions.inSampleSize = 1;
    		b = BitmapFactory.decodeFile(fileName, outOptions);
    		originalBitmap = convertToBlackAndWhite(b);
    	}
    	
    	ExifInterface ei = null;
		try {
			ei = new ExifInterface(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Rotation follows the EXIF orientation tag, so the uploaded JPEG is upright even though
		// the decoded pixels keep the sensor orientation. ei is left null if reading EXIF throws,
		// and the image is then not rotated.
		int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_UNDEFINED);
		// The angle is derived from the EXIF orientation and applied to the colourless bitmap
		// before JPEG compression.
		int angle = UtilsTripTracker.getAngle(orientation);
		Bitmap rotatedBitmap = UtilsTripTracker.rotateImage(originalBitmap, angle);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY_INDEX, bos);
    	return bos.toByteArray();	
	}
	
	/**
	 * Sets saturation to 0, which gives greyscale rather than two-level output. A mutable
	 * ARGB_8888 copy is made and drawn onto itself through the filter, and that copy is returned.
	 */
	private Bitmap convertToBlackAndWhite(Bitmap in) {
	    ColorMatrix bwMatrix = new ColorMatrix();
	    bwMatrix.setSaturation(0);
	    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(bwMatrix);
	    Bitmap out = in.copy(Bitmap.Config.ARGB_8888, true);
	    Paint paint = new Paint();
	    paint.setColorFilter(colorFilter);
	    Canvas c = new Canvas(out);
	    c.drawBitmap(out, 0, 0, paint);
	    return out;
	}
}
