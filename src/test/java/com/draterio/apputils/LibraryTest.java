/*
 * Tests the apputils library through LibraryExample's ExampleActivity. setUp gives each test
 * connect()'s fresh state and a resumed example, and tearDown stops the server. The cases cover
 * downloading, opening and failing documents and choosing one by icon index. They also cover
 * handing a pending download to a new screen, connection release after failed requests, the
 * retained task fragment, transaction errors and locks, the contextless error dialog, time views,
 * transitions and the title. TwoDocumentsActivity and MissingDocumentActivity change only
 * getDocumentNames.
 */
package com.draterio.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.apputils.LibraryExample.ExampleActivity;
import com.draterio.apputils.datetimeslider.DateSlider;
import com.draterio.apputils.datetimeslider.TimeView;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.apputils.db.TransactionException;
import com.draterio.apputils.document.Document;
import com.draterio.apputils.document.DownloadFileTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private CloudServer server;
	private ActivityController<ExampleActivity> controller;
	private ExampleActivity example;

	@Before
	public void setUp() throws Exception {
		server = LibraryExample.connect();
		// setup() takes the screen through create, start and resume; the controller is kept so one
		// test can recreate it.
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		example = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aTappedDocumentIsDownloadedToItsCacheFileAndThenOpened() throws Exception {
		example.documentIcon.performClick();
		File file = new File(example.getExternalCacheDir(), "travel-policy.txt");
		LibraryExample.waitFor(() -> example.getDownloadFileTasksQueue().isEmpty());
		// The file holds the body the server serves for travel-policy.txt.
		assertEquals("Travel policy: book trains for trips under 500 km.", read(file));
		// After success the icon keeps its normal drawable; a failure switches it to
		// button_document_fdl.
		assertEquals(R.drawable.button_document, shadowOf(example.documentIcon.getDrawable()).getCreatedFromResId());

		// With the file in place the second tap opens it: an ACTION_VIEW intent whose data path is
		// the cache file.
		example.documentIcon.performClick();
		Intent view = shadowOf(example.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file.getPath(), view.getData().getPath());
	}

	@Test
	public void aDocumentFetchedAsARecordIsDecodedAndAMissingOneReported() throws Exception {
		Document document = new Document("travel-policy.txt", example, example);
		// download completes inline here, so the flag and file are checked right after it returns.
		document.download("TripTracker.Document");
		assertTrue(document.isDownloaded());
		assertEquals("Travel policy: book trains for trips under 500 km.", read(new File(example.getExternalCacheDir(), "travel-policy.txt")));

		new Document("missing.txt", example, example).download("TripTracker.Document");
		// A missing file is reported through setErrorFromIFS; nothing is thrown to the caller.
		assertEquals("No document missing.txt", example.getErrorFromIFS());
	}

	@Test
	public void aFailedDownloadShowsTheErrorAndTheFailureIcon() throws Exception {
		ExampleActivity missing = Robolectric.buildActivity(MissingDocumentActivity.class).setup().get();
		missing.documentIcon.performClick();
		// Both conditions are awaited so the checks below see the finished task and its dialog.
		LibraryExample.waitFor(() -> missing.getDownloadFileTasksQueue().isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(missing.getString(R.string.notifyme_download_fail), shadowOf(error).getTitle().toString());
		assertTrue(shadowOf(error).getMessage().toString().startsWith("Communication exception"));
		assertEquals(R.drawable.button_document_fdl, shadowOf(missing.documentIcon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void onlyTheTappedDocumentIsDownloaded() throws Exception {
		ExampleActivity two = Robolectric.buildActivity(TwoDocumentsActivity.class).setup().get();
		ImageView second = new ImageView(two);
		// Index 1 picks travel-policy.txt from TwoDocumentsActivity's names, so missing.txt at
		// index 0 must stay unfetched and no failure dialog may appear.
		DownloadFileTask.setDocumentIconHandler(two, second, two, 1, false, 0, two, "TripTracker.Document");
		second.performClick();
		LibraryExample.waitFor(() -> two.getDownloadFileTasksQueue().isEmpty());
		assertTrue(new File(two.getExternalCacheDir(), "travel-policy.txt").exists());
		assertFalse(new File(two.getExternalCacheDir(), "missing.txt").exists());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A caller with two documents, the first of which the server does not have. */
	public static class TwoDocumentsActivity extends ExampleActivity {
		@Override
		public String[] getDocumentNames() {
			return new String[] { "missing.txt", "travel-policy.txt" };
		}
	}

	@Test
	public void aDownloadReportsToTheIconOfTheScreenThatTookItOver() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Queued tasks are collected instead of run, so the download is still pending when the
		// second screen takes it over.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		example.documentIcon.performClick();
		ExampleActivity recreated = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Hands task 0 to the recreated screen's icon; the tasks run only afterwards, so the
		// result must reach that icon.
		DownloadFileTask.connectNewActivityToTask(recreated, 0, recreated, recreated.documentIcon, recreated);
		tasks.forEach(Runnable::run);
		LibraryExample.waitFor(() -> example.getDownloadFileTasksQueue().isEmpty());
		assertEquals(R.drawable.button_document, shadowOf(recreated.documentIcon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void failedRequestsGiveTheirConnectionsBack() throws Exception {
		Document missing = new Document("missing.txt", example, example);
		Document present = new Document("travel-policy.txt", example, example);
		// Runs on a pool thread; the 20 s bound on get turns a download stuck waiting for a
		// connection into a TimeoutException.
		CompletableFuture.runAsync(() -> {
			// Six failed requests come first, so the present file is fetched last, only if the
			// failed ones gave their connections back.
			for (int i = 0; i < 6; i++) {
				missing.downloadToFile("TripTracker.Document");
			}
			present.downloadToFile("TripTracker.Document");
		}).get(20, TimeUnit.SECONDS);
		assertTrue(present.isDownloaded());
	}

	/** A caller whose document the server does not have. */
	public static class MissingDocumentActivity extends ExampleActivity {
		@Override
		public String[] getDocumentNames() {
			return new String[] { "missing.txt" };
		}
	}

	@Test
	public void theTaskFragmentIsRetainedAndReportsItsResult() throws Exception {
		LibraryExample.waitFor(() -> example.taskResult != null);
		assertEquals("counted 0 parameters in the background", example.taskResult);
		TaskFragment<?, ?, ?> fragment = (TaskFragment<?, ?, ?>) example.getSupportFragmentManager().findFragmentByTag("task");
		// recreate() destroys and rebuilds the screen; finding the same instance under the tag
		// "task" shows the fragment survived.
		controller.recreate();
		assertSame(fragment, controller.get().getSupportFragmentManager().findFragmentByTag("task"));
	}

	@Test
	public void theTaskStillRunsWhenItsScreenIsGoneFirst() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Tasks are collected, so the screen is destroyed before its background work starts.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
		// Exactly one task is queued, the task fragment's, and running it after the screen is gone
		// must not throw.
		assertEquals(1, tasks.size());
		tasks.get(0).run();
	}

	@Test
	public void aFailedUpdateOrDeleteReportsTheDatabaseError() {
		Transaction tx = DbHelper.createTransaction(example);
		tx.begin();
		ContentValues values = new ContentValues();
		values.put("no_such_column", "1");
		try {
			// An unknown column makes update throw an SQLException naming it; AssertionError is
			// not an SQLException, so an update that passes fails the test.
			tx.update("trip_tab", values, null, null);
			throw new AssertionError("update passed");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_column"));
		}
		try {
			// The same holds for a delete whose where clause names the unknown column.
			tx.delete("trip_tab", "no_such_column = 1", null);
			throw new AssertionError("delete passed");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_column"));
		}
		// Rollback ends the open transaction so nothing is left begun.
		tx.rollback();
	}

	@Test
	public void aTransactionThatCannotBeginDoesNotBlockTheNextOne() throws Exception {
		Transaction first = DbHelper.createTransaction(example);
		first.begin();
		first.commit();
		SQLiteDatabase other = SQLiteDatabase.openDatabase(example.getDatabasePath("database.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The open transaction on a second connection holds the database lock, so the next begin
		// fails with a TransactionException mentioning "locked".
		other.beginTransaction();
		try {
			DbHelper.createTransaction(example).begin();
			throw new AssertionError("began while the database was locked");
		} catch (TransactionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("locked"));
		} finally {
			// Ended and closed in finally so the lock is released whatever the assertions do.
			other.endTransaction();
			other.close();
		}
		// A fresh transaction on a pool thread must begin and commit within 20 s, showing the
		// failed begin left nothing held.
		CompletableFuture.runAsync(() -> {
			Transaction next = DbHelper.createTransaction(example);
			next.begin();
			next.commit();
		}).get(20, TimeUnit.SECONDS);
	}

	@Test
	public void theContextlessErrorShowsItsMessageAndCloses() {
		// The title and message travel in the Title and Msg extras.
		Intent intent = new Intent(example, ContextlessErrorDisplayDialog.class).putExtra("Title", "Sync").putExtra("Msg", "The server is down.");
		ContextlessErrorDisplayDialog screen = Robolectric.buildActivity(ContextlessErrorDisplayDialog.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The server is down.", shadowOf(dialog).getMessage().toString());
		// Tapping the positive button and idling the main looper lets the click's posted work
		// finish the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());

		// Launched from history with an Intent in the Class extra, the screen starts that intent,
		// so the next started activity is ExampleActivity.
		Intent fromHistory = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY).putExtra("Class", new Intent(example, ExampleActivity.class));
		Robolectric.buildActivity(ContextlessErrorDisplayDialog.class, fromHistory).setup();
		assertEquals(ExampleActivity.class.getName(), shadowOf(example.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTimeViewShowsTheTimeObjectAndCopiesAnother() {
		TimeView.TimeTextView copy = new TimeView.TimeTextView(example, false, 20);
		// Copying from another TimeView takes its label and both times.
		copy.setVals(example.timeView);
		assertEquals("10:30\nAM", copy.getTimeText());
		assertEquals(37800000L, copy.getStartTime());
		assertEquals(38700000L, copy.getEndTime());
		copy.setVals(new DateSlider.TimeObject("11:00", 1, 2));
		assertEquals("11:00", copy.getText().toString());
		TimeView.TimeLayoutView oneLine = new TimeView.TimeLayoutView(example, false, 30, 15, 0.8f, false);
		oneLine.setVals(new DateSlider.TimeObject("10 AM", 1, 2));
		assertEquals("10 AM", oneLine.getTimeText());
	}

	@Test
	public void theScreenSlidesInFromTheRight() {
		// The SlideInRight_DoNothing call in onCreate set the enter animation;
		// DoNothing_SlideOutRight sets the exit one.
		assertEquals(R.anim.slide_in_right, shadowOf(example).getPendingTransitionEnterAnimationResourceId());
		ActivityTransition.DoNothing_SlideOutRight(example);
		assertEquals(R.anim.slide_out_right, shadowOf(example).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void theTitleHasTheFontAndAHomeButton() {
		TextView title = (TextView) example.getWindow().findViewById(R.id.title);
		assertEquals("Library example", title.getText().toString());
		Typeface font = example.caption.getTypeface();
		assertNotNull(font);
		assertNotEquals(Typeface.DEFAULT, font);
		// The home button starts the class passed to setTitleWithHomeButton with CLEAR_TOP and
		// finishes the current screen.
		ImageButton home = (ImageButton) example.getWindow().findViewById(R.id.home);
		home.performClick();
		Intent goHome = shadowOf(example).getNextStartedActivity();
		assertEquals(ExampleActivity.class.getName(), goHome.getComponent().getClassName());
		assertTrue((goHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(example.isFinishing());
	}
}
