/*
 * Tests the project screens of a logged-in user: searching, drilling into sub projects, choosing
 * favourites, naming and deleting them, and bringing the old projects back. setUp logs in against
 * a new CloudServer and keeps the projects offer screen that comes next, and every test starts
 * from it. tearDown stops the server. The search, subProjects and favourites helpers wrap the
 * steps that finish in the background, and poll with Screens.waitFor until a result can be read.
 */
package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.ProjectSearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
	private CloudServer server;
	private TripTrackerApplication app;
	private OfferProjectDownloadActivity offer;

	@Before
	public void setUp() throws Exception {
		server = new CloudServer().start();
		LoginActivity login = TestData.loggedIn(server);
		app = (TripTrackerApplication) login.getApplication();
		offer = Screens.next(login);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Types the text, clicks search and waits for one of three ends: the search screen finishing,
	 * rows in its list, or an AlertDialog that is not the progress dialog. ProgressDialog is
	 * itself an AlertDialog, hence that exclusion. ShadowDialog is reset before the search screen
	 * is built, so an older error dialog cannot end the wait early.
	 */
	private ListActivity search(String text) throws Exception {
		((EditText) offer.findViewById(R.id.search_text)).setText(text);
		offer.findViewById(R.id.button_search).performClick();
		ShadowDialog.reset();
		ListActivity search = Screens.next(offer);
		Screens.waitFor(() -> search.isFinishing() || search.getListAdapter().getCount() > 0
				|| ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return search;
	}

	/**
	 * Opens the first hit's sub projects and waits until they are listed.
	 */
	private SubProjectSearchActivity subProjects(ListActivity search) throws Exception {
		shadowOf(search.getListView()).performItemClick(0);
		SubProjectSearchActivity sub = Screens.next(search);
		Screens.waitFor(() -> sub.getListAdapter().getCount() > 0);
		return sub;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The cursor is requeried before counting so that favourites stored in the background are
	 * included. The list starts with 2 after setUp.
	 */
	private int favourites() {
		ListView list = (ListView) offer.findViewById(R.id.offer_project_download_activity_list);
		((SimpleCursorAdapter) list.getAdapter()).getCursor().requery();
		return list.getAdapter().getCount();
	}

	@Test
	public void selectedSubProjectsBecomeFavouritesWithTheirActivities() throws Exception {
		assertEquals(2, favourites());
		ListActivity search = search("bri");
		SubProjectSearchActivity sub = subProjects(search);
		Screens.clickInRow(sub.getListView(), 0, R.id.sub_project_list_item_select_checkbox);
		Screens.clickInRow(sub.getListView(), 1, R.id.sub_project_list_item_select_checkbox);
		// The done button counts the selected rows: two ticks make it read Add 2.
		assertEquals("Add 2", text(sub, R.id.sub_project_search_activity_done_button));
		sub.findViewById(R.id.sub_project_search_activity_done_button).performClick();
		Screens.returnResult(search, sub);
		Screens.waitFor(() -> favourites() == 4);

		assertFalse(Project.get(app, "BRIDGE", "B1").isDummy());
		// The activity B2-SITE is polled for rather than read at once.
		Screens.waitFor(() -> ProjectActivity.getByShortName(app, "B2-SITE") != null);
		TripCommonDataChooserActivity newTrip = Robolectric.buildActivity(TripCommonDataChooserActivity.class).setup().get();
		assertEquals(5, ((Spinner) newTrip.findViewById(R.id.trip_common_data_chooser_project)).getCount());
	}

	@Test
	public void theDrillDownShowsEachLevelAbove() throws Exception {
		SubProjectSearchActivity sub = subProjects(search("BRIDGE"));
		// Each drill-down goes one level lower and fills the next level's header. After two
		// drill-downs from BRIDGE, the first row is B111.
		assertEquals("BRIDGE Bridge", text(sub, R.id.sub_project_search_activity_level_1));
		Screens.clickInRow(sub.getListView(), 0, R.id.sub_project_list_item_drilldown_button);
		Screens.clickInRow(sub.getListView(), 0, R.id.sub_project_list_item_drilldown_button);
		assertEquals("B1 Bridge design", text(sub, R.id.sub_project_search_activity_level_2));
		assertEquals("B11 Pier design", text(sub, R.id.sub_project_search_activity_level_3));
		assertEquals("B111", ((TextView) sub.getListView().getAdapter().getView(0, null, sub.getListView()).findViewById(R.id.sub_project_list_item_project)).getText().toString());
	}

	@Test
	public void aSearchWithoutHitsSaysSo() throws Exception {
		ListActivity search = search("nothing");
		// A search with no hits shows the no-hits toast and closes the search screen.
		assertEquals(app.getString(R.string.project_search_activity_no_hits), ShadowToast.getTextOfLatestToast());
		assertTrue(search.isFinishing());
	}

	@Test
	public void aSearchWithoutHitsClearsTheEarlierHits() throws Exception {
		search("bri");
		search("nothing");
		// The project_search_result table is read directly, so the test checks that the bri hits
		// were removed from it, not only from the list.
		Cursor hits = DbHelper.query(app, "project_search_result", ProjectSearchResult.ALL_VIEW_COLUMNS, null);
		assertEquals(0, hits.getCount());
		hits.close();
	}

	@Test
	public void aSecondTapOnARowTakesBackItsSelection() throws Exception {
		SubProjectSearchActivity sub = subProjects(search("BRIDGE"));
		// Tapping a row selects it, and the button reads Add 1. A second tap clears it, and with
		// nothing selected the done button is disabled.
		shadowOf(sub.getListView()).performItemClick(0);
		assertEquals("Add 1", text(sub, R.id.sub_project_search_activity_done_button));
		shadowOf(sub.getListView()).performItemClick(0);
		assertFalse(sub.findViewById(R.id.sub_project_search_activity_done_button).isEnabled());
	}

	@Test
	public void theDisplayNameKeyboardIsShownWhileItsScreenIs() throws Exception {
		// Set before the name screen is built, so it comes up with the hardware keyboard reported
		// hidden.
		app.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		shadowOf((ListView) offer.findViewById(R.id.offer_project_download_activity_list)).performItemClick(0);
		ActivityController<SetSubProjectLocalNameActivity> name = Robolectric.buildActivity(SetSubProjectLocalNameActivity.class, shadowOf(offer).getNextStartedActivity()).setup();
		InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		// The soft keyboard has to stay up over a pause and resume, and be gone once the screen is
		// left by back and paused.
		name.pause().resume();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		name.get().onBackPressed();
		name.pause();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void aFailedSearchShowsTheError() throws Exception {
		// With the server stopped the search fails, and search returns once the error dialog is
		// the latest dialog.
		server.stop();
		search("bri");
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// The message is passed as the assertion text, so a failure prints what the dialog said.
		assertTrue(message, message.startsWith("The search failed: "));
	}

	/** Long-presses the first favourite and picks this item of its context menu. */
	private long contextMenu(int item) {
		// Idles the main looper first so that the list has its rows as child views, and
		// getChildAt(0) is the first row.
		ListView list = (ListView) offer.findViewById(R.id.offer_project_download_activity_list);
		ShadowLooper.idleMainLooper();
		list.showContextMenuForChild(list.getChildAt(0));
		// clickOnItem takes the item's position in the context menu. In the tests, item 0 leads to
		// a TripTracker.ProjectActivity request to the server, and item 2 removes the favourite.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return list.getItemIdAtPosition(0);
	}

	@Test
	public void aFavouriteGetsADisplayNameAndIsDeleted() throws Exception {
		ListView list = (ListView) offer.findViewById(R.id.offer_project_download_activity_list);
		// The first row's id is kept before any change so that the project can be looked up by it
		// afterwards.
		long first = list.getItemIdAtPosition(0);
		shadowOf(list).performItemClick(0);
		Activity name = Screens.next(offer);
		((EditText) name.findViewById(R.id.set_sub_project_local_name_text)).setText("Seabed");
		name.findViewById(R.id.set_sub_project_local_name_save_button).performClick();
		Screens.returnResult(offer, name);
		Screens.waitFor(() -> "Seabed".equals(Project.get(app, first).getLocalName()));

		// asked is the request count before the menu click, so the next logged request sits at
		// index asked.
		int asked = server.requests().size();
		contextMenu(0);
		Screens.waitFor(() -> server.requests().size() > asked);
		assertEquals("TripTracker.ProjectActivity", server.requests().get(asked));

		// Item 2 removes the first favourite, leaving one, and its project can no longer be found
		// by id.
		contextMenu(2);
		Screens.waitFor(() -> favourites() == 1);
		assertNull(Project.get(app, first));
	}

	@Test
	public void theOldProjectsComeBackFromTheMenu() throws Exception {
		contextMenu(2);
		Screens.waitFor(() -> favourites() == 1);
		// The old-projects menu item brings the removed favourite back, along with its activity
		// H1-SURVEY.
		shadowOf(offer).clickMenuItem(R.id.offer_project_download_menu_old);
		Screens.waitFor(() -> favourites() == 2);
		assertNotNull(ProjectActivity.getByShortName(app, "H1-SURVEY"));
	}
}
