/*
 * Runs the library example under Robolectric. connect() resets static state, starts CloudServer
 * and selects an account on it. run() builds ExampleActivity, prints its title and time view, and
 * taps the document icon twice: once to download the document and once to open it. It then waits
 * for the task fragment's result and shows a contextless error. ExampleActivity implements the
 * document, download and task callbacks itself, and waitFor polls while draining the main looper.
 * LibraryTest reuses connect, waitFor and ExampleActivity.
 */
package com.draterio.apputils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draterio.apputils.datetimeslider.DateSlider;
import com.draterio.apputils.datetimeslider.TimeView;
import com.draterio.apputils.document.DocumentOwnerInterface;
import com.draterio.apputils.document.DownloadFileTask;
import com.draterio.apputils.document.DownloadManagerAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.AccountManagerStandIn;
import standin.CloudServer;

/**
 * The apputils parts that no screen of the app uses, called the way a caller does: a screen with
 * the title and home button, the font, a time view, a document that is downloaded from the cloud
 * server replacement when its icon is tapped, a retained task fragment, the slide transition, and
 * an error shown without a screen of its own.
 * Run with: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	/** The screen of a caller of the library. */
	public static class ExampleActivity extends FragmentActivity implements DocumentOwnerInterface, DownloadManagerAppInterface,
			TaskFragment.TaskCallbacks<Object, Integer, String> {
		TextView caption;
		ImageView documentIcon;
		TimeView.TimeLayoutView timeView;
		/**
		 * Stays null until onPostExecute delivers the task fragment's result; callers poll it.
		 */
		String taskResult;
		private String errorFromIFS;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate and setContentView so the window and views are built with
			// the light theme.
			setTheme(android.R.style.Theme_Light);
			super.onCreate(savedInstanceState);
			// Title setup is split around setContentView: this call comes before the content is
			// set, while setTitleWithHomeButton and setTitle come after it.
			Utils.prepareTitleWithHomeButton(this);
			LinearLayout content = new LinearLayout(this);
			content.setOrientation(LinearLayout.VERTICAL);
			caption = new TextView(this);
			caption.setText("Travel policy");
			Utils.setIFSFont(this, caption);
			documentIcon = new ImageView(this);
			documentIcon.setImageResource(R.drawable.button_document);
			timeView = new TimeView.TimeLayoutView(this, true, 30, 15, 0.8f);
			// The span runs from 37800000 ms (10 h 30 min) to 38700000 ms (10 h 45 min), 15
			// minutes, matching the label.
			timeView.setVals(new DateSlider.TimeObject("10:30\nAM", 37800000L, 38700000L));
			content.addView(caption);
			content.addView(documentIcon);
			content.addView(timeView);
			setContentView(content);
			Utils.setTitleWithHomeButton(this, ExampleActivity.class);
			Utils.setTitle(this, "Library example");

			// The 0 selects the first name from getDocumentNames, as LibraryTest's two-document
			// case shows by passing 1; this activity serves as both document owner and download
			// manager.
			DownloadFileTask.setDocumentIconHandler(this, documentIcon, this, 0, false, 0, this, "TripTracker.Document");
			if (savedInstanceState == null) {
				// Added only on first creation: after recreation the fragment manager restores the
				// retained fragment, and adding it again would create a second one.
				getSupportFragmentManager().beginTransaction().add(new TaskFragment<Object, Integer, String>(), "task").commitNow();
			}
			ActivityTransition.SlideInRight_DoNothing(this);
		}

		public String getPresentationId() { return "Travel policy"; }
		public String[] getDocumentNames() { return new String[] { "travel-policy.txt" }; }
		public boolean hasDocuments() { return true; }
		/**
		 * Receives the download's error text, for example "No document missing.txt" when the
		 * server lacks the file.
		 */
		public void setErrorFromIFS(String errorFromIFS) { this.errorFromIFS = errorFromIFS; }
		public String getErrorFromIFS() { return errorFromIFS; }
		public List<DownloadFileTask> getDownloadFileTasksQueue() { return downloadFileTasksQueue; }

		public void onPreExecute() { }
		public void onProgressUpdate(Integer progress) { }
		public void onCancelled() { }
		public void onPostExecute(String result) { taskResult = result; }
		public TaskFragment.TaskExecutor<Object, String> getExecutor() {
			// The result counts the params passed; with none passed, as LibraryTest expects, it
			// reads "counted 0 parameters in the background".
			return params -> "counted " + params.length + " parameters in the background";
		}
	}

	/** Gives the example the account and server a caller of the library has. */
	static CloudServer connect() throws Exception {
		// Clears statics first so a client, session or cached file mapping from an earlier test
		// cannot carry into this one.
		AppState.reset();
		CloudServer server = new CloudServer().start();
		// Registers an account pointing at the server's address.
		AccountManagerStandIn.install(RuntimeEnvironment.getApplication(), 8);
		AccountManagerStandIn.addAccount(RuntimeEnvironment.getApplication(), server.address());
		// Completes account selection with a GUID list holding only the server's account.unique_id
		// setting.
		AccountHelper.processAccountSelectionResult(Robolectric.buildActivity(Activity.class).get(),
				new Intent().putStringArrayListExtra("response_account_guid_list",
						new java.util.ArrayList<String>(java.util.Arrays.asList(CloudServer.setting("account.unique_id")))));
		// Documents go under getExternalCacheDir, which needs external storage reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	@Test
	public void run() throws Exception {
		CloudServer server = connect();
		try {
			ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			System.out.println("title: " + ((TextView) example.getWindow().findViewById(R.id.title)).getText());
			System.out.println("time view: " + example.timeView.getTimeText() + " from " + example.timeView.getStartTime() + " to " + example.timeView.getEndTime());

			// The first tap downloads; the wait needs both the file and an empty queue, and the
			// second tap, with the file present, opens it instead.
			example.documentIcon.performClick();
			File document = new File(example.getExternalCacheDir(), "travel-policy.txt");
			waitFor(() -> document.exists() && example.getDownloadFileTasksQueue().isEmpty());
			System.out.println("document: " + new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));
			example.documentIcon.performClick();
			System.out.println("opened with: " + shadowOf(example.getApplication()).getNextStartedActivity());

			waitFor(() -> example.taskResult != null);
			System.out.println("task fragment: " + example.taskResult);

			Intent error = new Intent(example, ContextlessErrorDisplayDialog.class).putExtra("Title", "Sync").putExtra("Msg", "The server is down.");
			Robolectric.buildActivity(ContextlessErrorDisplayDialog.class, error).setup();
			System.out.println("error shown: " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			server.stop();
		}
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// Polls for up to 30 s in 20 ms steps, idling the main looper each round so posted
		// callbacks such as onPostExecute run; on timeout it returns quietly and the caller's next
		// check fails.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
