/*
 * Lets the user pick a project and sub-project pair, plus one activity of that pair, for the trip
 * named by the "trip_id" extra, and returns the choice as result extras. onCreate takes the
 * starting choice from the launching intent, or else from properties that onPause stored. It then
 * fills the project spinner and builds the activity spinner from a query keyed on the selected
 * project's ids. Picking another project rebuilds the activity spinner through onItemSelected.
 * getCurrentProjectInfo reads both spinners back into the three string fields: onPause persists
 * them, while onClick validates them before finishing with RESULT_OK. When the trip is not in
 * progress, nothing can be changed.
 */
package com.draterio.triptracker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker.storage.Company;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.Trip;

public class ProjectChooserActivity extends IFSActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Selection clause whose two placeholders are bound to the selected project row's project_id
	 * and sub_project_id in createAndSetProjectActivityAdapter.
	 */
	private static final String 	PA_WHERE					= "project_id = ? and sub_project_id = ?";

	/**
	 * Property keys under which onPause stores the last choice; onCreate reads them back when the
	 * intent carries no project.
	 */
	private static final String		LATEST_PROJECT 					= "project_chooser_latest_project";
	private static final String		LATEST_SUB_PROJECT 				= "project_chooser_latest_sub_project";
	private static final String		LATEST_PROJECT_ACTIVITY 		= "project_chooser_latest_project_activity";
	
	/**
	 * Extra keys shared by the launching intent and the result intent, so a caller can pass a
	 * previous result back in to have it preselected.
	 */
	static final String 			EXTRA_PROJECT					= "project";
	static final String 			EXTRA_SUB_PROJECT				= "subproject";
	static final String				EXTRA_SHORT_NAME				= "shortname";
	
	private Button 					btnOk;	

	private TextView				lblPurpose;
	private TextView				lblCompanyPrompt;
	private TextView				lblCompany;
	
	private Spinner 				cmbProject;
	private Spinner 				cmbProjectActivity;
	
	/**
	 * Cursor positions line up with spinner positions, which is how selections are mapped back to
	 * rows; projectActivities stays null until some project row exists.
	 */
	private Cursor 					projects;
	private Cursor					projectActivities;
	
	private Trip 					trip;
	private Configuration			config;
	
	private boolean					isReadOnly;

	/**
	 * Current choice: set before the adapters are built so they can preselect it, and later
	 * overwritten by getCurrentProjectInfo.
	 */
	private String 					projectID;
	private String 					subProjectID;
	private String 					projectActivityShortName;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_chooser_layout);

		btnOk = (Button)findViewById(R.id.project_chooser_ok_button);
		lblPurpose = (TextView)findViewById(R.id.trip_header_purpose_text);
		lblCompanyPrompt = (TextView)findViewById(R.id.project_chooser_company_prompt);
		lblCompany = (TextView)findViewById(R.id.project_chooser_company);
		cmbProject = (Spinner)findViewById(R.id.project_chooser_project);
		cmbProjectActivity = (Spinner)findViewById(R.id.project_chooser_project_activity);
		
		trip = getCurrentTrip();
		config = Configuration.get(this);

		// In read-only mode no listeners are attached, so spinner changes rebuild nothing and the
		// hidden OK button cannot return a result.
		isReadOnly = trip.getTripState() != TripState.IN_PROGRESS;
		boolean isTrying = ((TripTrackerApplication)getApplication()).isTrying();
		
		if (isTrying) {
			setTitle(R.string.manifest_tryme_project_chooser_label);
		}
		
		lblPurpose.setText(trip.getPurpose());		
				
		// The company name is looked up only when the labels are shown.
		int companyVisibility = config.forceDefaultCompany() ? View.GONE : View.VISIBLE;
		lblCompanyPrompt.setVisibility(companyVisibility);
		lblCompany.setVisibility(companyVisibility);
		if (companyVisibility == View.VISIBLE) {
			lblCompany.setText(Company.getByCompanyId(this, trip.getCompany()).getName());
		}
		
		// On recreation the fields start null because they are not kept in the bundle, so the
		// properties that onPause wrote supply the choice below.
		if (savedInstanceState == null) {
			// if the activity is being launched (ie. not restored) read project constraints from intent
			Intent input = getIntent();
			projectID = input.getStringExtra(EXTRA_PROJECT);
			subProjectID = input.getStringExtra(EXTRA_SUB_PROJECT);
			projectActivityShortName = input.getStringExtra(EXTRA_SHORT_NAME);
		}
		
		// All three values are replaced together, so an intent sub-project or activity without a
		// project is ignored.
		if (TextUtils.isEmpty(projectID)) {
			// fall back to the latest stored choice
			projectID = PropertyUtils.get(this, LATEST_PROJECT, null);
			subProjectID = PropertyUtils.get(this, LATEST_SUB_PROJECT, null);
			projectActivityShortName = PropertyUtils.get(this, LATEST_PROJECT_ACTIVITY, null);
		}
		
		// The project adapter must come first, because the activity adapter reads the projects
		// cursor and the selection it sets; passing -1 when there are no projects makes
		// moveToPosition fail and disables the activity spinner.
		createAndSetProjectAdapter();
		createAndSetProjectActivityAdapter(projects.getCount() > 0 ? cmbProject.getSelectedItemPosition() : -1);
		
		// If the spinner later reports its initial selection, the rebuild still finds the same
		// activity, because the three fields stay unchanged until getCurrentProjectInfo runs.
		if (!isReadOnly) {
			cmbProject.setOnItemSelectedListener(this);
			btnOk.setOnClickListener(this);
		} else {
			btnOk.setVisibility(View.INVISIBLE);
		}
		
		cmbProject.setEnabled(!isReadOnly);
		cmbProjectActivity.setEnabled(!isReadOnly);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
    	// store possible project constraints in resume state
		getCurrentProjectInfo(false);
		// Values come from the spinners without validation; an empty spinner stores its field as
		// null.
		PropertyUtils.set(this, LATEST_PROJECT, projectID);
		PropertyUtils.set(this, LATEST_SUB_PROJECT, subProjectID);
		PropertyUtils.set(this, LATEST_PROJECT_ACTIVITY, projectActivityShortName);

		super.onPause();
	}

	private Trip getCurrentTrip() {
		Trip t = null;
    	// A missing extra yields 0, so no lookup happens and null is returned.
    	long rowId = getIntent().getLongExtra("trip_id", 0);
    	if (rowId > 0) {
    		t = Trip.getByRowId(this, rowId);
    	}
    	
    	return t;
	}
	
	/**
	 * Fetches info from the view and stores in local properties. When validating, returns false and
	 * displays an error message if no valid project is chosen; otherwise returns true.
	 */
	private boolean getCurrentProjectInfo(boolean validate) {
		// Cleared first, so any spinner without a valid selection leaves its field null, which
		// validation then rejects.
		projectID = null;
		subProjectID = null;
		projectActivityShortName = null;
		
		boolean isDummyProject = true;
		
		// An empty spinner reports position -1, for which moveToPosition returns false.
		if (projects.moveToPosition(cmbProject.getSelectedItemPosition())) {
			projectID = projects.getString(projects.getColumnIndex("project_id"));
			subProjectID = projects.getString(projects.getColumnIndex("sub_project_id"));
			if (projects.getInt(projects.getColumnIndex("is_dummy")) == 1) {
				isDummyProject = true;
			} else {
				isDummyProject = false;
			}
		}
		
		// no activity cursor exists when there are no projects
		if (projectActivities != null && projectActivities.moveToPosition(cmbProjectActivity.getSelectedItemPosition())) {
			projectActivityShortName = projectActivities.getString(projectActivities.getColumnIndex("short_name"));
		}

		if (validate) {
			// Any missing piece gets the same message as the dummy case below.
			if (projectID == null || subProjectID == null || projectActivityShortName == null) {
				Toast.makeText(this, R.string.trip_common_data_chooser_activity_no_project, Toast.LENGTH_LONG).show();
				return false;
			}
			
			// don't accept a dummy project in this project handling mode
			if (config.getProjectHandling() == Configuration.PROJECT_MANDATORY && isDummyProject) {
				Toast.makeText(this, R.string.trip_common_data_chooser_activity_no_project, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		return true;
	}
	
	private void createAndSetProjectAdapter() {
		projects = Project.getAllProjects(this);
		startManagingCursor(projects);
		
		int initPos = -1;
		// Let's see if we can find our current project combination in the list
		if (projectID != null && subProjectID != null && projects.moveToFirst()) {
			int colProjId = projects.getColumnIndex("project_id");
			int colSubProjId = projects.getColumnIndex("sub_project_id");
			do {
				if (projectID.equals(projects.getString(colProjId)) && subProjectID.equals(projects.getString(colSubProjId))) {
					initPos = projects.getPosition();
					break;
				}
			} while (projects.moveToNext());

			projects.moveToFirst();
		}
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,
				android.R.layout.simple_spinner_item,
				projects,
				new String[] { "local_name" },
				new int[] { android.R.id.text1 });
		
		adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
		
		cmbProject.setAdapter(adapter);
		if (initPos >= 0) {
			cmbProject.setSelection(initPos);
		}
		// Disabled when the list is empty, even outside read-only mode.
		cmbProject.setEnabled(projects.getCount() > 0 && !isReadOnly);
	}
	
	private void createAndSetProjectActivityAdapter(int projPos) {
		// An invalid position skips the query and only disables the spinner; projectActivities is
		// not reassigned.
		if (projects.moveToPosition(projPos)) {
			String project = projects.getString(projects.getColumnIndex("project_id"));
			String subProject = projects.getString(projects.getColumnIndex("sub_project_id"));
			
			// Activities of the selected project pair, sorted by short_name.
			projectActivities = DbHelper.query(this,
					"activity",
					ProjectActivity.ALL_VIEW_COLUMNS,
					PA_WHERE,
					new String[] { project, subProject },
					"short_name");

			startManagingCursor(projectActivities);
			
			int initPos = -1;
			// Let's see if we can find our current project activity in the list
			if (projectID != null && subProjectID != null && projectActivityShortName != null && projectActivities.moveToFirst()) {
				int colProjId = projectActivities.getColumnIndex("project_id");
				int colSubProjId = projectActivities.getColumnIndex("sub_project_id");
				int colShortName = projectActivities.getColumnIndex("short_name");

				do {
					if (projectID.equals(projectActivities.getString(colProjId)) &&
						subProjectID.equals(projectActivities.getString(colSubProjId)) &&
						projectActivityShortName.equals(projectActivities.getString(colShortName))) {
						initPos = projectActivities.getPosition();
						break;
					}
				} while (projectActivities.moveToNext());

				projectActivities.moveToFirst();
			}
			
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					this,
					android.R.layout.simple_spinner_item,
					projectActivities,
					new String[] { "description" },
					new int[] { android.R.id.text1 });
			
			adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
			
			cmbProjectActivity.setAdapter(adapter);
			if (initPos >= 0) {
				cmbProjectActivity.setSelection(initPos);
			}
			// Disabled when the chosen project has no activities.
			cmbProjectActivity.setEnabled(projectActivities.getCount() > 0 && !isReadOnly);
		} else {
			cmbProjectActivity.setEnabled(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		// On failed validation a toast was already shown, and the screen stays open.
		if (v == btnOk && getCurrentProjectInfo(true) == true) {
			Intent result = new Intent();
			result.putExtra(EXTRA_PROJECT, projectID);
			result.putExtra(EXTRA_SUB_PROJECT, subProjectID);
			result.putExtra(EXTRA_SHORT_NAME, projectActivityShortName);

			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> view, View item, int pos, long id) {
		// Only the project spinner has this listener; the activity spinner is read only when OK is
		// pressed or on pause.
		if (view == cmbProject) {
			// project selection has changed, new possible project activities
			createAndSetProjectActivityAdapter(pos);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> view) {
	}
}
