/*
 * Drives the app's screens under Robolectric as a user would, one test per job, and saves each
 * screen it reaches as a 480x800 PNG under target/screens, printing its visible texts. The jobs
 * move between screens with the Screens helpers: next follows the activity a screen started,
 * returnResult hands a finished screen's result back, and waitFor polls until background work is
 * done. Services.runStarted runs the background work the screens queued. Jobs that need a login
 * start a CloudServer first and stop it in finally, so a failed step does not leave it running for
 * the next test. Helpers get show as their callback, or an empty lambda where no pictures are
 * wanted from them.
 */
package com.draterio.triptracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draterio.apputils.AppState;
import com.draterio.apputils.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountManagerStandIn;
import standin.CloudServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does: LoginActivity, under Robolectric. Writes a PNG of
 * each screen it reaches to target/screens and prints the screen's texts.
 * Run with: mvn -q test -Dtest=AppStart#start (or one of the jobs below, or all of them)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Each run starts the way a new process of the app does. */
	@Before
	public void newProcess() throws Exception {
		AppState.reset();
	}

	/**
	 * No server or account is set up, so this captures LoginActivity as it comes up with neither.
	 */
	@Test
	public void start() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		show(login, "login");
	}

	/** Job 1: log in with the account, through the cloud server replacement. */
	@Test
	public void logIn() throws Exception {
		// The server is started before the account is added, because the account is given
		// server.address().
		CloudServer server = new CloudServer().start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			AccountManagerStandIn.install(app, 8);
			AccountManagerStandIn.addAccount(app, server.address());
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(R.id.log_in_image_button).performClick();
			// The dialog the click opened is taken at once, since both the capture and the
			// positive click below act on it.
			AlertDialog selectAccount = ShadowAlertDialog.getLatestAlertDialog();
			show(login, "login_select_account");
			selectAccount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idles the main looper so the work posted by the positive click runs before the
			// account selection is answered.
			ShadowLooper.idleMainLooper();
			AccountManagerStandIn.answerSelection(login);
			Activity download = Screens.next(login);
			// The download screen finishes itself once the basic data has arrived, and its result
			// has to be handed back to login before login opens the projects screen.
			Screens.waitFor(download::isFinishing);
			Screens.returnResult(login, download);
			Activity projects = Screens.next(login);
			show(projects, "projects");
			// Backing out of the projects screen without choosing any is what sends login on to
			// the trip list.
			projects.onBackPressed();
			Screens.returnResult(login, projects);
			show(Screens.next(login), "trips");
		} finally {
			server.stop();
		}
	}

	/** Job 2: try it without an account. */
	@Test
	public void tryMe() throws Exception {
		// tryMe is given show, so each screen on the way is captured, and the trip list it returns
		// is captured last.
		show(Screens.tryMe(AppStart::show), "trips");
	}

	/** Jobs 3 to 6 in try-me: new trip, trip view, a day, end the trip, sending. */
	@Test
	public void trip() throws Exception {
		// Empty callback: the try-me screens are not captured again in this job.
		Activity trips = Screens.tryMe((activity, name) -> { });
		// Runs whatever the try-me start has queued, so the started-services queue is empty before
		// the trip is made.
		Services.runStarted(trips.getApplication());
		Activity tripView = Screens.newTrip(trips, TripType.DOMESTIC, "Customer visit", AppStart::show);
		// Adds a day so that the day list has a row 0 for the item click below.
		tripView.findViewById(R.id.main_trip_add_day).performClick();
		show(tripView, "trip_view");

		ListView days = ((ListActivity) tripView).getListView();
		shadowOf(days).performItemClick(0);
		show(Screens.next(tripView), "day");

		// Ending the trip opens the end screen, and OK there leads to the screen captured as
		// trips_queued.
		tripView.findViewById(R.id.main_trip_end_trip).performClick();
		Activity end = Screens.next(tripView);
		show(end, "end_trip");
		end.findViewById(R.id.end_trip_ok_button).performClick();
		show(Screens.next(end), "trips_queued");
		// Running the started services now moves the queued trip on, and the trip list is then
		// built again and captured as trips_sent.
		Services.runStarted(trips.getApplication());
		show(Robolectric.buildActivity(OldTripsActivity.class).setup().get(), "trips_sent");
	}

	/** Jobs 7 to 11 in try-me: each report of a day of an international trip. */
	@Test
	public void reports() throws Exception {
		// Both helpers get empty callbacks, so only the day's report screens and the final
		// overview are captured.
		ListActivity tripView = Screens.newTrip(Screens.tryMe((activity, name) -> { }), TripType.INTERNATIONAL, "Fair in London", (activity, name) -> { });
		shadowOf(tripView.getListView()).performItemClick(0);
		Activity day = Screens.next(tripView);
		Screens.reportDay(day, AppStart::show);
		// A new DayOverviewActivity is built from the day screen's own intent, so the overview
		// shows that same day after its reports.
		show(Robolectric.buildActivity(DayOverviewActivity.class, day.getIntent()).setup().get(), "day_reports");
	}

	/** Job 12: a trip of the logged-in user, reported, ended and sent to the cloud server replacement. */
	@Test
	public void send() throws Exception {
		CloudServer server = new CloudServer().start();
		try {
			// loggedIn returns a LoginActivity already past the download, and its next screen is
			// the projects offer.
			LoginActivity login = TestData.loggedIn(server);
			Activity projects = Screens.next(login);
			projects.onBackPressed();
			// Backing out of projects returns to login, whose next screen is the trip list passed
			// to newTrip.
			Screens.returnResult(login, projects);
			ListActivity tripView = Screens.newTrip(Screens.next(login), TripType.INTERNATIONAL, "Fair in London", (activity, name) -> { });
			shadowOf(tripView.getListView()).performItemClick(0);
			Screens.reportDay(Screens.next(tripView), (activity, name) -> { });
			tripView.findViewById(R.id.main_trip_end_trip).performClick();
			Activity end = Screens.next(tripView);
			((CheckBox) end.findViewById(R.id.end_trip_confirm)).setChecked(true);
			// The end_trip_confirm box is ticked before OK here, while the try-me job above leaves
			// it as it is.
			end.findViewById(R.id.end_trip_ok_button).performClick();
			// Runs the work queued by OK before the trip list is captured and the server is asked
			// for the expense.
			Services.runStarted(end.getApplication());
			show(Robolectric.buildActivity(OldTripsActivity.class).setup().get(), "trips_sent_to_server");
			System.out.println("== the server's expense: " + server.expense("5001"));
		} finally {
			server.stop();
		}
	}

	/** Job 14: the projects of the logged-in user: search, sub projects, display name. */
	@Test
	public void projects() throws Exception {
		CloudServer server = new CloudServer().start();
		try {
			LoginActivity login = TestData.loggedIn(server);
			Activity offer = Screens.next(login);
			// The projects screen is captured before any change, as projects_old.
			show(offer, "projects_old");
			((EditText) offer.findViewById(R.id.search_text)).setText("bri");
			offer.findViewById(R.id.button_search).performClick();
			ListActivity search = Screens.next(offer);
			// The search list fills in the background, so its rows are polled for instead of read
			// at once.
			Screens.waitFor(() -> search.getListAdapter().getCount() > 0);
			show(search, "project_search");
			shadowOf(search.getListView()).performItemClick(0);
			ListActivity sub = Screens.next(search);
			Screens.waitFor(() -> sub.getListAdapter().getCount() > 0);
			// Rows are found by position in the current list: drilling into row 0 first means the
			// checkbox click selects the first row one level lower.
			Screens.clickInRow(sub.getListView(), 0, R.id.sub_project_list_item_drilldown_button);
			Screens.clickInRow(sub.getListView(), 0, R.id.sub_project_list_item_select_checkbox);
			show(sub, "sub_projects");
			// Done closes the sub-project screen, and its result goes back to the search screen.
			sub.findViewById(R.id.sub_project_search_activity_done_button).performClick();
			Screens.returnResult(search, sub);
			ListView favourites = (ListView) offer.findViewById(R.id.offer_project_download_activity_list);
			// The favourites cursor is requeried on each poll so that rows stored in the
			// background are counted, and the wait ends once more than one row is listed.
			Screens.waitFor(() -> { ((SimpleCursorAdapter) favourites.getAdapter()).getCursor().requery(); return favourites.getAdapter().getCount() > 1; });
			shadowOf(favourites).performItemClick(0);
			Activity name = Screens.next(offer);
			((EditText) name.findViewById(R.id.set_sub_project_local_name_text)).setText("Depot works");
			name.findViewById(R.id.set_sub_project_local_name_save_button).performClick();
			// Saving the display name returns to the offer screen.
			Screens.returnResult(offer, name);
			// This poll returns true on its first try and only requeries the cursor, so the new
			// display name is drawn in the last capture.
			Screens.waitFor(() -> { ((SimpleCursorAdapter) favourites.getAdapter()).getCursor().requery(); return true; });
			show(offer, "projects");
		} finally {
			server.stop();
		}
	}

	/**
	 * Lays the window out at a fixed 480x800, draws it into a bitmap of the same size and writes
	 * it as a PNG named after the screen. It then prints the activity's class name, the file and
	 * the texts of all visible views, so the console output can be checked without opening the
	 * images.
	 */
	static void show(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// measure has to come before layout and layout before draw, or the decor view has no size
		// to draw at.
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// mkdirs creates target/screens on the first capture and does nothing when the folder
		// already exists.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")" + texts);
	}

	/**
	 * Walks the view tree depth first in child order and adds the text of each TextView that is
	 * not empty on its own indented line. A view that is not VISIBLE is skipped together with all
	 * its children, so texts from hidden or gone parts never appear. Buttons and EditTexts are
	 * TextViews, so their texts are included as well.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
