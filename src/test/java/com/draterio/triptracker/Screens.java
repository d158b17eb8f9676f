package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Moves through the screens the way the app does: starts the activity another one asked for and
 * hands a finished activity's result back to the one that started it.
 */
final class Screens {
	private Screens() {
	}

	/** Starts and shows the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		// Each call takes the next started intent off Robolectric's queue, so two calls need two
		// starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		// The unchecked cast trusts the caller's T, so a mismatch fails where the result is
		// assigned.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps try it on a new log-in screen and agrees to the intro; returns the trip list. */
	static OldTripsActivity tryMe(Shot shot) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Robolectric delivers no activity result by itself. returnResult passes on the intro's
		// answer so the log-in screen moves on to the trip list.
		login.findViewById(R.id.log_in_try_it_button).performClick();
		Activity intro = next(login);
		shot.show(intro, "tryme_intro");
		intro.findViewById(R.id.trial_agreement_btn_ok).performClick();
		returnResult(login, intro);
		return next(login);
	}

	/** Starts a new trip of this type from the trip list; returns its trip view. */
	static MainTripActivity newTrip(Activity trips, TripType type, String purpose, Shot shot) throws Exception {
		trips.findViewById(R.id.old_trips_new_trip).performClick();
		// The spinner is expected to list the trip types in the order of their database values.
		Activity chooser = next(trips);
		((Spinner) chooser.findViewById(R.id.trip_common_data_chooser_trip_type)).setSelection(type.getDbValue());
		((EditText) chooser.findViewById(R.id.trip_common_data_chooser_purpose)).setText(purpose);
		shot.show(chooser, "new_trip");
		chooser.findViewById(R.id.trip_common_data_chooser_ok).performClick();
		returnResult(trips, chooser);
		return next(trips);
	}

	/** Shows a screen the way the start command does, or not at all. */
	interface Shot {
		void show(Activity activity, String name) throws Exception;
	}

	/**
	 * Reports a day of an international trip as a user does, from its overview: a mileage of 42 km,
	 * a receipt of 120.50 EUR with a photo, the breakfast and lodging deductions and a travel event
	 * from 23:00 to 23:55.
	 */
	static void reportDay(Activity day, Shot shot) throws Exception {
		ListView sections = (ListView) day.findViewById(R.id.day_overview_list);

		// Positions 0, 2, 4 and 6 are the headers of an empty international day, each followed by
		// one placeholder row.
		clickInRow(sections, 0, R.id.day_overview_header_button);
		Activity mileage = next(day);
		((EditText) mileage.findViewById(R.id.mileage_report_route_description)).setText("Office to airport");
		((EditText) mileage.findViewById(R.id.mileage_report_route_length)).setText("42");
		shot.show(mileage, "mileage");
		mileage.findViewById(R.id.mileage_report_ok_button).performClick();

		// These are set before the picture button is pressed, as in ReportsTest.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(day.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		clickInRow(sections, 2, R.id.day_overview_header_button);
		Activity receipt = next(day);
		((EditText) receipt.findViewById(R.id.receipt_total_cost)).setText("120.50");
		((EditText) receipt.findViewById(R.id.receipt_tax_amount)).setText("20.00");
		((EditText) receipt.findViewById(R.id.save_receipt_reference)).setText("Hotel");
		receipt.findViewById(R.id.add_receipt_picture_button).performClick();
		grantPermission(receipt);
		takePicture(receipt);
		shot.show(receipt, "receipt");
		receipt.findViewById(R.id.receipt_save_receipt_button).performClick();

		clickInRow(sections, 4, R.id.day_overview_header_button);
		Activity deductions = next(day);
		((CheckBox) deductions.findViewById(R.id.deduction_report_deduct_breakfast)).setChecked(true);
		((CheckBox) deductions.findViewById(R.id.deduction_report_lodging)).setChecked(true);
		shot.show(deductions, "deductions");
		deductions.findViewById(R.id.deduction_report_ok_button).performClick();

		clickInRow(sections, 6, R.id.day_overview_header_button);
		Activity travel = next(day);
		// 23:00 to 23:55 keeps the travel event within the same day.
		pickTime(travel, R.id.travel_event_report_departure_time_button, 23, 0);
		pickTime(travel, R.id.travel_event_report_arrival_time_button, 23, 55);
		shot.show(travel, "travel_event");
		travel.findViewById(R.id.travel_event_report_ok_button).performClick();
	}

	/** Clicks a view in the row at this position of the list, as the list shows it. */
	static void clickInRow(ListView list, int position, int viewId) {
		// A fresh row from the adapter needs no layout pass. The click reaches whatever listener
		// the adapter set on that view.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(viewId).performClick();
	}

	/** Opens the IFSDatePicker behind the button, sets the time and presses done. */
	static void pickTime(Activity activity, int buttonId, int hour, int minute) {
		activity.findViewById(buttonId).performClick();
		// The picker must be the latest dialog shown, so no other dialog may open between the
		// click and here.
		Dialog picker = ShadowDialog.getLatestDialog();
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePickerComponent);
		time.setHour(hour);
		time.setMinute(minute);
		picker.findViewById(R.id.done_button).performClick();
	}

	/** Does what the system does when the user allows the permission the activity asked for. */
	static void grantPermission(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Granting on the application as well keeps later permission checks in line with the
		// answer given.
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// A new int array is all zeros, which is PERMISSION_GRANTED for every requested
		// permission.
		int[] granted = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
	}

	/**
	 * Does what the camera app does with the capture the activity asked for: writes a small JPEG
	 * to the URI it was given and answers OK.
	 */
	static void takePicture(Activity activity) throws Exception {
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The capture must carry EXTRA_OUTPUT. The picture is written there, so the result carries
		// no data.
		Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 64 by 48 JPEG at quality 90 is small but never empty.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 160, 40));
		try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	/** Lets the app's main thread and its background tasks run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 30 seconds from now. The loop idles the main looper every 20 ms and
		// fails the test once the deadline passes.
		long end = System.currentTimeMillis() + 30000;
		ShadowLooper.idleMainLooper();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Rotates the screen as the system does: saves its state, destroys it and starts it again from that state. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> rotate(ActivityController<T> screen) {
		Bundle state = new Bundle();
		// The steps run in the system's order: pause, stop, save state, destroy. The new instance
		// is built from the same intent and that state.
		screen.pause().stop().saveInstanceState(state).destroy();
		return Robolectric.buildActivity((Class<T>) screen.get().getClass(), screen.getIntent()).setup(state);
	}

	/** Hands the result of the finished {@code child} to {@code parent}. */
	static void returnResult(Activity parent, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		// receiveResult matches the child's intent against the parent's started-for-result
		// requests to find the request code, so the child must have been started that way.
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}
}
