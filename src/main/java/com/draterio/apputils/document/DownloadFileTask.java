package com.draterio.apputils.document;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.draterio.apputils.R;

import java.util.List;

/**
 * This class is responsible for downloading documents and keeps track of
 * the running downloads in a shared list. Only one task per document is
 * started; a document that is already being downloaded is not queued again.
 * 
 */
public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> { 
		
	/**
	 * Tasks are tracked in the shared list by document file name, so at most one task per file is
	 * listed at a time.
	 */
	private static final String TAG = "DownloadFile";
	private static final boolean SHOULD_EXECUTE_AS_QUEUE = false;
	
	private Document doc;
	private Activity activity;
	private ImageView icon;
	private List<DownloadFileTask> downloadFileTasksQueue;
	private String queryStringDocument;
	
	/**
	 * Constructor that accepts parameters
	 * 
	 * @param doc to be downloaded
	 * @param activity activity requesting download
	 * @param icon animated icon indicating download beeing processed
	 */
	private DownloadFileTask (Document doc, Activity activity, ImageView icon, DownloadManagerAppInterface app, String queryStringDocument) {
		// This runs on the calling thread and touches the icon, so the task must be created on the
		// UI thread. getInstance is reached from a click handler, which satisfies this.
		this.doc = doc;
		this.activity = activity;
		this.icon = icon;
		this.downloadFileTasksQueue = app.getDownloadFileTasksQueue();
		this.queryStringDocument = queryStringDocument;
		this.icon.setImageResource(R.drawable.button_document_waitanim); //start by displaying the animated icon
		// The cast only holds while button_document_waitanim is an animation drawable. Any other
		// drawable type throws ClassCastException here.
		AnimationDrawable waitAnimation = (AnimationDrawable)this.icon.getDrawable(); 
		waitAnimation.start();
	}

	/**
	 * Starts the download in the background
	 * 
	 * @return true if success or false if not
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d(TAG, "Beginning background download of document " + doc.getFileName());
		// Success is judged by checking the file afterwards, not by anything downloadToFile
		// returns.
		doc.downloadToFile(queryStringDocument);
		return doc.isDownloaded();
	}
	
	@Override
	protected void onCancelled() {
		// Without this the file name stays listed, so isDownloading keeps reporting it and taps on
		// the icon only show the ongoing notice.
		removeFromDownloadingList();
		super.onCancelled();
	}

	/**
	 * Called as soon as doInBackground finishes.
	 * 
	 * On success the animated icon is replaced by the regular document icon
	 * On fail the user is notified and the animation is replaced by a static failure icon
	 * 
	 * This method executes on the UI thread and not on the background thread
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "Background download process " + (result ? "completed sucessfully" : "failed"));
		if (result == true) {
			Log.d(TAG, "Opening document " + doc.getFileName());
			icon.setImageResource(R.drawable.button_document); //replace animated icon by regular document icon
			if (activity.isFinishing() == true)
				Toast.makeText(activity.getApplicationContext(),String.format(activity.getString(R.string.notifyme_download_ok),doc.getDocumentOwner().getPresentationId()), Toast.LENGTH_LONG).show();
		}
		else {
			// must be done on UI thread
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing() == false) {
						if (TextUtils.isEmpty(doc.getDocumentOwner().getErrorFromIFS()) == false)
							new AlertDialog.Builder(activity).setTitle(R.string.notifyme_download_fail).setMessage(doc.getDocumentOwner().getErrorFromIFS()).setPositiveButton("Close", null).show();
						else
							new AlertDialog.Builder(activity).setTitle(R.string.notifyme_download_fail).setMessage(activity.getString(R.string.no_err_from_server)).setPositiveButton("Close", null).show();
						icon.setImageResource(R.drawable.button_document_fdl); //replace animated icon by failure document icon
					}
					else {
						if (TextUtils.isEmpty(doc.getDocumentOwner().getErrorFromIFS()) == false)
							Toast.makeText(activity.getApplicationContext(),String.format(activity.getString(R.string.notifyme_download_fail_with_error), doc.getDocumentOwner().getPresentationId(), doc.getDocumentOwner().getErrorFromIFS()), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(activity.getApplicationContext(),String.format(activity.getString(R.string.notifyme_download_fail_with_error), doc.getDocumentOwner().getPresentationId(), activity.getString(R.string.no_err_from_server)), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		// Removal comes last, after the icon and notices are updated. Until then a new tap still
		// sees the download as ongoing.
		removeFromDownloadingList();
	}
	
	/**
	 * Removes the task for this document from the list of executing tasks.
	 */
	protected void removeFromDownloadingList() {
		// Tasks are matched by file name, not by identity, so this removes whichever listed task
		// holds the same file. Breaking right after remove avoids a
		// ConcurrentModificationException from continuing the loop.
		synchronized (downloadFileTasksQueue) {
			for (DownloadFileTask task : downloadFileTasksQueue) {
				if (task.getDoc().getFileName().equals(doc.getFileName())) {
					downloadFileTasksQueue.remove(task);
					break;
				}
			}
		}
	}
	
	/**
	 * Get the document connected to the task
	 * 
	 * @return
	 */
	protected Document getDoc() {
		return doc;
	}

	/**
	 * Set the document connected to the task
	 * 
	 * @param doc
	 */
	protected void setDoc(Document doc) {
		this.doc = doc;
	}

	/**
	 * Get associated activity
	 * 
	 * @return
	 */
	protected Activity getActivity() {
		return activity;
	}

	/**
	 * Set associated activity
	 * 
	 * @param activity
	 */ 
	protected void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Returns the running task for the document if there is one, otherwise
	 * creates, registers and starts a new task. Synchronizing on the shared
	 * list makes the lookup and the insertion atomic.
	 * 
	 * @param doc
	 * @param activity
	 * @param icon
	 * @param app
	 * @param queryStringDocument
	 * @return
	 */
	private static DownloadFileTask getInstance(Document doc, Activity activity, ImageView icon, DownloadManagerAppInterface app, String queryStringDocument) {
		// The lookup, add and execute all happen under the list lock, so two taps on the same file
		// cannot start two tasks. An existing task is returned unchanged: its activity and icon
		// are not replaced with the ones passed in.
		synchronized (app.getDownloadFileTasksQueue()) { 
			for (DownloadFileTask task : app.getDownloadFileTasksQueue()) {
				if (task.getDoc().getFileName().equals(doc.getFileName())) {
					return task;
				}
			}

			DownloadFileTask task = new DownloadFileTask (doc, activity, icon, app, queryStringDocument);
			app.getDownloadFileTasksQueue().add(task);
			task.execute(); // execute the task if it was not already on the list of tasks
			return task;
		}
	}
	
	/**
	 * There are situations where the activity associated with the download task finishes.
	 * We will then have to associate the download task to the newly created activity, so 
	 * the user can be notified when the download completes.
	 * 
	 * @param documentOwner 
	 * @param position
	 * @param ap
	 * @param icon
	 * @param app
	 */
	public static void connectNewActivityToTask(DocumentOwnerInterface documentOwner, int position, Activity ap, ImageView icon, DownloadManagerAppInterface app) {

		if (documentOwner.hasDocuments()) {
			String[] documentNames = documentOwner.getDocumentNames();
			// position must be a valid index into documentNames, or this throws
			// ArrayIndexOutOfBoundsException.
			String fileNameDoc = documentNames[position];
			
			synchronized (app.getDownloadFileTasksQueue()) { 
				for (DownloadFileTask task : app.getDownloadFileTasksQueue()) {
					if (task.getDoc().getFileName().equals(fileNameDoc)) {
						// update tasks activity and icon to the newly created activity's
						task.setActivity(ap);
						// Only the first task with this file name is rebound.
						task.icon = icon;
						// in case task was still running, replace newly created incoming activity regular icon by animated icon
						if (task.getDoc().isDownloaded() == false) {
							icon.setImageResource(R.drawable.button_document_waitanim);
							AnimationDrawable waitAnimation = (AnimationDrawable)icon.getDrawable();
							waitAnimation.start();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * This check and getInstance take the lock separately. getInstance repeats the lookup, so a
	 * tap racing a finishing task still starts at most one task.
	 */
	private static boolean isDownloading (String fileNameDoc, DownloadManagerAppInterface app) {
		synchronized (app.getDownloadFileTasksQueue()) { 
			for (DownloadFileTask task : app.getDownloadFileTasksQueue()) {
				if (task.getDoc().getFileName().equals(fileNameDoc)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Set icon handlers to view or download documents.
	 * 
	 * @param ap
	 * @param icon to be displayed on the screen
	 * @param documentOwner presenting documents
	 * @param position of the document in the array of documents shown
	 * @param isTryMe if when pressing the icon will trigger a load from raw resources
	 * @param tryMeRawResourceId the raw resource to be loaded
	 * @param app
	 * @param queryStringDocument to be added as a suffix to Document URI
	 */
	public static void setDocumentIconHandler(final Activity ap, final ImageView icon, final DocumentOwnerInterface documentOwner, final int position, final boolean isTryMe, final int tryMeRawResourceId, final DownloadManagerAppInterface app, final String queryStringDocument) {
		
		if (documentOwner.hasDocuments()) {
			// This Document only picks the initial icon. The click handler builds a fresh one on
			// each tap, so it sees files downloaded since.
			final Document doc = new Document(documentOwner.getDocumentNames()[position], documentOwner, ap);
			if (doc.isDownloaded()) {
				icon.setImageResource(R.drawable.button_document); //just to make sure that the original icon is set
			}
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] documentNames = documentOwner.getDocumentNames();

					if(documentNames.length >= 1){
						// The try-me path never downloads: it writes the raw resource to the file
						// on every tap and then opens it.
						if (isTryMe) {
							String documentName = documentNames[position];
							Document doc = new Document(documentName, documentOwner, ap);
							doc.saveFromRawResource(tryMeRawResourceId);
							doc.open();
						}
						else {
							//perform the download of the tapped document. If no need to download, then call the open method.
							Document doc = new Document(documentNames[position], documentOwner, ap);
							if (doc.isDownloaded() == false) {
								if (isDownloading(doc.getFileName(), app) == true) {
									Toast.makeText(ap.getApplicationContext(),ap.getString(R.string.notifyme_download_ongoing), Toast.LENGTH_SHORT).show();
								} 
								else {
									downloadDocument(doc, ap, icon, app, queryStringDocument);
								}
							} 
							else {
								doc.open();
							}
						}
					}
				}
			});
		} else {
			// An owner without documents gets no click handler, and its icon takes no layout
			// space.
			icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Download document to handset or tablet
	 * 
	 * @param doc
	 * @param ap
	 * @param icon
	 * @param app
	 * @param queryStringDocument For URL
	 */
	private static void downloadDocument(final Document doc, final Activity ap, final ImageView icon, DownloadManagerAppInterface app, final String queryStringDocument) {
		//Launch wait or download request handling using an async task.
		getInstance(doc, ap, icon, app, queryStringDocument);
	}
}
