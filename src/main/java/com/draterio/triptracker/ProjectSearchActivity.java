/*
 * Starts a background project search for the "project_search_string" extra and lists top-level
 * project rows from the ProjectSearchResult view; tapping one opens SubProjectSearchActivity. The
 * retriever reports through onAsyncTaskFinished, which closes the progress dialog and shows an
 * error dialog or, on zero hits, finishes. On a configuration change, the running retriever is
 * detached and passed to the new instance through onRetainNonConfigurationInstance, while the
 * flags go through the saved-state bundle. A sub-project result returned from the drill-down is
 * handed to a favorite saver.
 */
package com.draterio.triptracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker.bg.ProjectFavoriteSaverAsync;
import com.draterio.triptracker.bg.ProjectSearchResultRetrieverAsync;
import com.draterio.triptracker.storage.ProjectSearchResult;

public final class ProjectSearchActivity extends IFSListActivity implements ConfigAwareActivity {

	private static final String TAG = ProjectSearchActivity.class.getSimpleName();
	
	/**
	 * Dialog ids; SELECT_SUB_PROJECT below is a request code, so sharing the value 1 with
	 * RESULT_FETCH_ERROR causes no clash.
	 */
	private static final int	RESULT_FETCH_ERROR 		= 1;
	private static final int 	PROGRESS 				= 2;
	private static final int	PA_SAVE_ERROR 			= 3;	

	private static final int 	SELECT_SUB_PROJECT 		= 1;
	
	/**
	 * Blank, space-filled ids mark top-level project rows.
	 */
	private static final String LIST_WHERE = "sub_project_id = ' ' and parent_sub_project_id = ' '";
	
	/**
	 * asyncResult carries the message that the error dialogs format into their text;
	 * waitingForResultFetch is true while the progress dialog is showing.
	 */
	private String 								asyncResult;
	private boolean								waitingForResultFetch;	
	private ProjectSearchResultRetrieverAsync 	retriever;
	private Cursor								resultCursor;
	
	private boolean								searchInitiatedInternally;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_search_layout);

		registerForContextMenu(getListView());
		
		setAndCreateAdapter();
		
		// A recreated instance reattaches the retained retriever instead of searching again; only
		// a fresh launch starts a search.
		if (savedInstanceState != null) {
			retriever = (ProjectSearchResultRetrieverAsync) getLastNonConfigurationInstance();
			if (retriever != null) {
				retriever.attach(this);
			}
		} else {
			handleIntent(getIntent());
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("resultFetchResult", asyncResult);
		outState.putBoolean("waitingForResultFetch", waitingForResultFetch);
		outState.putBoolean("searchInitiatedInternally", searchInitiatedInternally);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		asyncResult = savedInstanceState.getString("resultFetchResult");
		waitingForResultFetch = savedInstanceState.getBoolean("waitingForResultFetch");
		searchInitiatedInternally = savedInstanceState.getBoolean("searchInitiatedInternally");
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detached so it holds no link to the instance being destroyed; may return null when no
		// search is running.
		if (retriever != null) {
			retriever.detach();
		}
		return retriever;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_SUB_PROJECT) {
				// The "project_id" extra is read from the result that SubProjectSearchActivity
				// sets.
				String projectId = data.getStringExtra("project_id");
				
				// The saver is detached right after starting, and the toast is shown at once,
				// before the save completes.
				ProjectFavoriteSaverAsync saver = new ProjectFavoriteSaverAsync(this, this);
				saver.execute(projectId);
				saver.detach();
				
				Toast.makeText(this, R.string.project_search_activity_selection_added, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onListItemClick(ListView listView, View itemView, int position, long id) {
		// Positions map directly to rows because the list adapter is backed by resultCursor.
		if (resultCursor.moveToPosition(position)) {
			String projectId = resultCursor.getString(resultCursor.getColumnIndex("project_id"));
			String projectDesc = resultCursor.getString(resultCursor.getColumnIndex("name"));
			
			Intent intent = new Intent(this, SubProjectSearchActivity.class);
			intent.putExtra("project_id", projectId);
			intent.putExtra("project_desc", projectDesc);
			startActivityForResult(intent, SELECT_SUB_PROJECT);
		}
	}

	private void handleIntent(Intent intent) {
		String query = intent.getStringExtra("project_search_string");
		doSearch(query);
	}

	private void doSearch(String queryString) {
		// Progress is dismissed only if it is showing, since dismissDialog on a dialog never shown
		// throws IllegalArgumentException.
		if (retriever != null) {
			retriever.cancel(false);
			if (waitingForResultFetch) {
				dismissDialog(PROGRESS);
			}
		}
		
		waitingForResultFetch = true;
		asyncResult = null;
		
		// The progress dialog is not cancelable, so the screen waits for onAsyncTaskFinished.
		showDialog(PROGRESS);
			
		retriever = new ProjectSearchResultRetrieverAsync(this, this);
		retriever.execute(queryString);
	}
	
	private void setAndCreateAdapter() {
		String[] columns = new String[] { "project_id", "name" };
		// project_id is bound to the item name view, and name to the description view.
		resultCursor = DbHelper.query(this, ProjectSearchResult.VIEW_NAME, ProjectSearchResult.ALL_VIEW_COLUMNS, LIST_WHERE, null, "project_id");

		startManagingCursor(resultCursor);
		
		SimpleCursorAdapter sca = new SimpleCursorAdapter(
			this,
			R.layout.project_search_list_item,
			resultCursor,
			columns,
			new int[] { R.id.project_search_item_name, R.id.project_search_item_desc });
		
		setListAdapter(sca);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		AlertDialog.Builder aBuilder;
		
		switch (id) {
		case PROGRESS:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.project_search_activity_download_progress));
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			dialog = pDialog;
			break;
		case PA_SAVE_ERROR:
			aBuilder = new AlertDialog.Builder(this);
			// The %s is filled with asyncResult, which is set before showDialog is called.
			aBuilder.setMessage(String.format(getString(R.string.project_search_activity_pa_save_error), asyncResult))
				.setCancelable(false)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// removeDialog rather than dismiss, so the next showDialog rebuilds the
						// dialog with the current asyncResult instead of reusing the old text.
						removeDialog(PA_SAVE_ERROR);
					}
				});
			dialog = aBuilder.create();
			break;
		case RESULT_FETCH_ERROR:
			aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage(String.format(getString(R.string.project_search_activity_fetch_error), asyncResult))
				.setCancelable(false)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(RESULT_FETCH_ERROR);
					}
				});
			dialog = aBuilder.create();
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// Ignores callbacks from any other sender, such as an older retriever replaced by a new
		// search.
		if (sender == retriever) {
			retriever = null;
			dismissDialog(PROGRESS);
			ProjectSearchResultRetrieverAsync.SearchResult localResult = (ProjectSearchResultRetrieverAsync.SearchResult) result;
			
			// On success with hits, the activity stays open on the list.
			if (!localResult.isOk) {
				asyncResult = localResult.message;
				showDialog(RESULT_FETCH_ERROR);
			} else if (localResult.hits == 0) {
				Toast.makeText(this, R.string.project_search_activity_no_hits, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {

	}
}
