/*
 * Shows the projects returned by Project.getAllRealProjects in a list and lets the user search,
 * rename a project's local display name, refresh its activities, run a favorite-remover task on
 * it, or fetch older sub-projects. Choosing a row opens a naming screen for a result, and the name
 * it returns is written to the project and saved by a background saver. Background tasks report
 * back through onAsyncTaskFinished, which clears the matching field and turns a non-empty result
 * string into an error dialog whose text is held in errorMsg. The old-project retrieval task
 * survives configuration changes: it is detached, handed over as the retained instance, and
 * reattached in onCreate.
 */
package com.draterio.triptracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.Utils;
import com.draterio.triptracker.bg.OldSubProjectRetrieverAsync;
import com.draterio.triptracker.bg.ProjectActivityRefresherAsync;
import com.draterio.triptracker.bg.ProjectFavoriteRemoverAsync;
import com.draterio.triptracker.bg.ProjectSaverAsync;
import com.draterio.triptracker.storage.Project;

/**
 * Implements ConfigAwareActivity so the background tasks, which receive this activity in their
 * constructors, can report completion through onAsyncTaskFinished and onAsyncTaskProgress.
 */
public final class OfferProjectDownloadActivity extends IFSActivity implements ConfigAwareActivity, View.OnClickListener, AdapterView.OnItemClickListener {
	
	private final static String TAG = OfferProjectDownloadActivity.class.getSimpleName();
	/**
	 * SET_DISPLAY_NAME is a startActivityForResult request code, while the other three are dialog
	 * ids for showDialog and onCreateDialog.
	 */
	private static final int SET_DISPLAY_NAME = 1;
	private static final int PROJECT_SAVE_ERROR = 2;
	private static final int OLD_PROJECTS_PROGRESS = 3;
	private static final int OLD_PROJECTS_ERROR = 4;

	private Button btnSearch;
	private TextView infoText;
	private EditText searchTextBox;
	Cursor listCursor;
	/**
	 * Holds the latest save task; onAsyncTaskFinished matches its callback against this field by
	 * identity.
	 */
	private ProjectSaverAsync projectSaver;
	/**
	 * Non-null only while a retrieval is running, which keeps the menu action from starting a
	 * second one.
	 */
	private OldSubProjectRetrieverAsync oldProjectSaver;
	/**
	 * Set just before showDialog, because onCreateDialog reads it as the message of either error
	 * dialog.
	 */
	private String errorMsg;
	private ListView list;
	
	/**
	 * Taken from the "initial_load" extra, which defaults to false, and used only to choose the
	 * explanatory text.
	 */
	boolean initialLoad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initialLoad = getIntent().getBooleanExtra("initial_load", false);
		
		setContentView(R.layout.offer_project_data_download);
		
		btnSearch = (Button)findViewById(R.id.button_search);
		list = (ListView)findViewById(R.id.offer_project_download_activity_list);
		infoText = (TextView)findViewById(R.id.offer_project_download_activity_text);
		
		if (initialLoad) {
			infoText.setText(R.string.offer_project_download_activity_initial_load_text);
		} else {
			infoText.setText(R.string.offer_project_download_activity_text);
		}
		

		btnSearch.setOnClickListener(this);		
		
	    registerForContextMenu(list);
		list.setOnItemClickListener(this);
		
		// A non-null bundle means the activity is being recreated, so a retrieval task retained
		// from the previous instance may exist and needs this activity reattached.
		if (savedInstanceState != null) {
			// handle config changes during async ops
			oldProjectSaver = (OldSubProjectRetrieverAsync)getLastNonConfigurationInstance();
			if (oldProjectSaver != null) {
				oldProjectSaver.attach(this);
			}
		}
		
		// This must run after list is assigned, since the adapter is set on it.
		createAndSetAdapter();
		
		// handle enter key to select search
		searchTextBox = (EditText) findViewById(R.id.search_text);
		searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Only the search action is consumed; returning false for other actions leaves
	            // them to the default editor handling.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(searchTextBox.getWindowToken(), 0);
	            	if (searchTextBox.getText() != null) {
	            		handleSearchRequest(searchTextBox.getText().toString().trim());
	            	}
	                handled = true;
	            }
	            return handled;				
			}
		});
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching keeps the running task from calling into the instance being destroyed; null is
		// returned when no retrieval is running.
		if (oldProjectSaver != null) {
			oldProjectSaver.detach();
		}
		
		return oldProjectSaver;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.offer_project_download_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// only show option for getting old projects if we have connection
        MenuItem item = menu.findItem(R.id.offer_project_download_menu_old);
        if (item != null) {
        	// Connectivity is checked each time the menu is prepared, so the item follows the
        	// current online state.
        	item.setEnabled(Utils.isOnline(this));
        }
        
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
        case R.id.offer_project_download_menu_old:
        	// avoid running two of these
        	if (oldProjectSaver == null) {
        		// show progress dialog
        		showDialog(OLD_PROJECTS_PROGRESS);
        		
        		// The progress dialog shown above is dismissed only in onAsyncTaskFinished when
        		// this task reports back.
        		oldProjectSaver = new OldSubProjectRetrieverAsync(this, this);
        		oldProjectSaver.execute();
        	}
        	// The selection is consumed even when a retrieval is already running, so a repeated
        	// tap does nothing.
        	handled = true;
        	break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnSearch) {
			handleSearchRequest(searchTextBox.getText().toString().trim());
		}
	}
	
	// report RESULT_OK when leaving via the back button
	@Override
	public void onBackPressed() {		
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	
	private void handleSearchRequest(String searchString) {
		// The trimmed text is passed unchanged and may be empty; nothing waits for a result from
		// the search screen.
		Intent searchIntent = new Intent(this, ProjectSearchActivity.class);
		searchIntent.putExtra("project_search_string", searchString);
		startActivity(searchIntent);
	}
	
	private void createAndSetAdapter() {
		// Define a list adapter
		String[] columns = new String[] { "local_name", "name", "description" };
		listCursor = Project.getAllRealProjects(this);
		startManagingCursor(listCursor);
		SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.project_list_item, listCursor, columns, 
				new int[] { R.id.project_list_item_local_name, R.id.project_list_item_name, R.id.project_list_item_desc } );
		list.setAdapter(sca);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		// id is the cursor's _id for the tapped row, which Project.get resolves to the full
		// project.
		Project project = Project.get(this, id);
		setDisplayName(project);	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v , ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    getMenuInflater().inflate(R.menu.project_list_activity_context_menu, menu);
	    
	    // only show option for refreshing activities if we have connection
        MenuItem item = menu.findItem(R.id.project_list_activity_context_menu_refresh_activities);
        // The refresh action is enabled only when Utils.isOnline reports a connection when the
        // menu is built.
        item.setEnabled(Utils.isOnline(this));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
	    // info.id is the row id of the long-pressed item, so every action below works on that
	    // project.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    Project project = Project.get(this, info.id);
	    switch (item.getItemId()) {
	        case R.id.project_list_activity_context_menu_set_display_name:
	        	setDisplayName(project);
	        	handled = true;
	        	break;
	        case R.id.project_list_activity_context_menu_refresh_activities:
	        	refreshProjectActivities(project);
	        	handled = true;
	        	break;
	        case R.id.project_list_activity_context_menu_delete:
	        	deleteProject(project);
	        	handled = true;
	        	break;
	        	default:
	        		handled = super.onContextItemSelected(item);
	    }
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and other request codes are ignored; an OK result is expected to carry
		// the three extras set in setDisplayName.
		if (resultCode == RESULT_OK && requestCode == SET_DISPLAY_NAME) {
			String localName = data.getStringExtra("local_name");
			String projectId = data.getStringExtra("project_id");
			String subProjectId = data.getStringExtra("sub_project_id");
			// The project is loaded again by its project and sub-project ids and is not taken from
			// the row that was chosen earlier.
			Project project = Project.get(this, projectId, subProjectId);
			project.setLocalName(localName);
			
			// Any earlier saver is detached before the field is replaced, so only the newest save
			// reports back.
			if (projectSaver != null)
				projectSaver.detach();
			
			// save new local_name to db
			projectSaver = new ProjectSaverAsync(this, this);
			projectSaver.execute(project);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    AlertDialog.Builder aBuilder;
	    switch (id) {
		    case PROJECT_SAVE_ERROR:
			    aBuilder = new AlertDialog.Builder(this);
			    // The message is read when the dialog is first built; removeDialog on OK drops the
			    // cached dialog so the next error builds it again with the new errorMsg.
			    aBuilder.setMessage(errorMsg)
			    	   .setCancelable(false)
			           .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    removeDialog(PROJECT_SAVE_ERROR);
			               }
			           });
			    dialog = aBuilder.create();
		    	break;
		    case OLD_PROJECTS_ERROR:
			    aBuilder = new AlertDialog.Builder(this);
			    aBuilder.setMessage(errorMsg)
			    	   .setCancelable(false)
			           .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    removeDialog(OLD_PROJECTS_ERROR);
			               }
			           });
			    dialog = aBuilder.create();
		    	break;
		    case OLD_PROJECTS_PROGRESS:
		    	ProgressDialog pDialog = new ProgressDialog(this);
			    pDialog.setMessage(getString(R.string.offer_project_download_activity_old_projects_progress));
			    // Not cancelable, so it stays up until the retrieval task finishes.
			    pDialog.setCancelable(false);
			    pDialog.setIndeterminate(true);
			    dialog = pDialog;
		    	break;
	    }
		// Unknown ids give null.
		return dialog;
	}
	
	private void setDisplayName(Project project) {
		Intent intent = new Intent(this, SetSubProjectLocalNameActivity.class);
		intent.putExtra("local_name", project.getLocalName());
		intent.putExtra("project_id", project.getProjectId());
		intent.putExtra("sub_project_id", project.getSubProjectId());
		// The current names and ids go out as extras, and onActivityResult reads the same keys
		// back.
		startActivityForResult(intent, SET_DISPLAY_NAME);
	}
	
	private void refreshProjectActivities(Project project) {
		ProjectActivityRefresherAsync projectActivitiesRefresher = new ProjectActivityRefresherAsync(this, this);
		projectActivitiesRefresher.execute(project);
		// No reference is kept after detaching, so onAsyncTaskFinished has no field to match this
		// task against.
		projectActivitiesRefresher.detach();
	}
	
	private void deleteProject(Project project) {
		ProjectFavoriteRemoverAsync projectFavoriteRemover = new ProjectFavoriteRemoverAsync(this, this);
		projectFavoriteRemover.execute(project);
		projectFavoriteRemover.detach();
	}
	
	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// Callbacks are told apart by comparing the sender with the stored task fields; a sender
		// matching neither field is ignored.
		if (sender == projectSaver) {
			projectSaver = null;
			String msg = (String)result;
			if (!TextUtils.isEmpty(msg)) {
				// The task's message is inserted into the localized error template.
				errorMsg = String.format(getString(R.string.offer_project_download_activity_project_save_error), msg);
				showDialog(PROJECT_SAVE_ERROR);
			} 
		} else if (sender == oldProjectSaver) {
			oldProjectSaver = null;
			// remove progress dialog
			dismissDialog(OLD_PROJECTS_PROGRESS);
			String msg = (String)result;
			if (!TextUtils.isEmpty(msg)) {
				errorMsg = String.format(getString(R.string.offer_project_download_activity_old_projects_error), msg);
				showDialog(OLD_PROJECTS_ERROR);
			}
		}
	}
	
	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {}
}
