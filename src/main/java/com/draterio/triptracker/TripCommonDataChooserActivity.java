/*
 * Edits the common data of a trip: type, purpose, start date, company, project, project activity
 * and free-text information. It works on a new trip, returning the choices to the caller as intent
 * extras, or on an existing trip given by the "trip_id" extra, saving it in a database
 * transaction. onCreate reads configuration flags and the trip, and setInitialUIState prepares the
 * widgets. onResume rebuilds the company, trip type, project and activity spinners from fresh
 * cursors and preselects the entries held in the latest* fields. onPause writes the current
 * selections to stored properties, so a later resume or recreation can restore them.
 */
package com.draterio.triptracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.IFSDatePicker;
import com.draterio.apputils.LongTextEditor;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Company;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.TravelEvent;
import com.draterio.triptracker.storage.Trip;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own click and spinner listener, so onClick and onItemSelected dispatch by comparing
 * the source view with the stored widget fields.
 */
public final class TripCommonDataChooserActivity extends IFSActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
  private static final String TAG = TripCommonDataChooserActivity.class.getSimpleName();

  /**
   * Selection for the activity table; createAndSetProjectActivityAdapter fills its two
   * placeholders with the chosen project's project_id and sub_project_id.
   */
  private static final String PA_WHERE = "project_id = ? and sub_project_id = ?";

  // dialogs
  private static final int START_DATE_DIALOG = 1;
  /**
   * Used as the request code for startActivityForResult, not as a dialog id; onCreateDialog throws
   * for every id but START_DATE_DIALOG.
   */
  private static final int EDIT_INFO = 2;

  // saved instance state
  private static final String LATEST_START_DATE = "tripcommondata.latest_start_date";
  /**
   * Only the start date and the information text go into the instance-state Bundle; spinner
   * choices are kept through PropertyUtils instead.
   */
  private static final String LATEST_INFO = "tripcommondata.latest_info";
  
  /**
   * Property keys written in onPause and read in onCreate and onResume, so the last choices
   * outlive this activity instance; the trip type is stored as an int, the others as strings.
   */
  private static final String LATEST_COMPANY_ID = "tripcommondata.latest_company_id";
  private static final String LATEST_PROJECT_ID = "tripcommondata.latest_project_id";
  private static final String LATEST_SUB_PROJECT_ID = "tripcommondata.latest_sub_project_id";
  private static final String LATEST_ACTIVITY_SHORT_NAME = "tripcommondata.latest_short_name";  
  private static final String LATEST_TRIP_TYPE = "tripcommondata.latest_trip_type";

  /**
   * True when an existing trip is no longer IN_PROGRESS; editing widgets are then disabled and the
   * OK button is hidden.
   */
  private boolean isReadOnly;
  /**
   * True until the first onResume ends; it decides whether setInitialUIState loads the trip's or
   * default field values and whether onResume reloads the latest* fields from properties.
   */
  private boolean isFreshStart = true;
  private boolean isProjectsAllowed;
  private boolean isOneReportPerTrip;
  private boolean forceDefaultCompany;

  /**
   * Raised only while createAndSetTripTypeAdapter installs its adapter and selection;
   * onItemSelected skips the trip-type restriction check while it is set.
   */
  private boolean isSettingTripType;

  private Trip trip;

  /**
   * Selections to preselect when spinners are rebuilt: taken from the trip on the first creation
   * for an existing trip, otherwise from stored properties.
   */
  private String latestCompanyId;
  private String latestProjectId;
  private String latestSubProjectId;
  private String latestShortName;
  /**
   * Holds -1 when no trip type was stored, which getTripTypePosition matches to no position, so
   * the spinner keeps its first entry.
   */
  private int latestTripType;
  

  private EditText txtPurpose;
  private ImageButton btnDate;
  private ImageButton btnInfo;
  private Spinner cmbProject;
  private Spinner cmbProjectActivity;
  private Spinner cmbTripType;
  private Spinner cmbCompany;

  /**
   * Parallel arrays from resources: spinner position i shows tripTypeTexts[i] and stands for the
   * database value tripTypes[i].
   */
  private String[] tripTypeTexts;
  private int[] tripTypes;

  private TextView lblTripType;
  private TextView lblInfo;

  private TextView lblProjectPrompt;
  private TextView lblActivityPrompt;
  private TextView lblCompanyPrompt;

  private TextView lblStartDate;

  private Button btnOk;

  /**
   * Each is handed to startManagingCursor and replaced by a new query on every rebuild; companies
   * stays null when forceDefaultCompany is set, and projects when projects are not used.
   */
  private Cursor projects;
  private Cursor projectActivities;
  private Cursor companies;

  /**
   * startDate holds the normalized value that is saved and displayed; startDateCal holds the
   * denormalized copy the date picker is opened with.
   */
  private Date startDate;
  private GregorianCalendar startDateCal;

  /**
   * Created lazily by formatDateAndTime and then reused.
   */
  private DateFormat dateFormat;

  private Configuration config;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    config = Configuration.get(this);
    forceDefaultCompany = config.forceDefaultCompany();
    // PROJECT_NOT_USED turns off projects; every project and activity branch checks this
    // flag.
    isProjectsAllowed = config.getProjectHandling() != Configuration.PROJECT_NOT_USED;
    isOneReportPerTrip = config.oneReportPerTrip();
    
    // Missing extra gives -1; any id not above zero leaves trip null and the screen works on a new
    // trip.
    long tripId = getIntent().getLongExtra("trip_id", -1);
    if (tripId > 0) {
      trip = Trip.getByRowId(this, tripId);
      // Only an in-progress trip may be edited; any other state makes the whole screen read-only.
      if (trip.getTripState() == TripState.IN_PROGRESS) {
        isReadOnly = false;
      } else {
        isReadOnly = true;
      }
    }
    
    setContentView(R.layout.trip_common_data_chooser_layout);

    btnOk = (Button) findViewById(R.id.trip_common_data_chooser_ok);
    btnDate = (ImageButton) findViewById(R.id.trip_common_data_chooser_calendar_button);
    btnInfo = (ImageButton) findViewById(R.id.trip_common_data_chooser_information_button);
    lblTripType = (TextView) findViewById(R.id.trip_common_data_chooser_trip_type_prompt);
    cmbTripType = (Spinner) findViewById(R.id.trip_common_data_chooser_trip_type);
    cmbProject = (Spinner) findViewById(R.id.trip_common_data_chooser_project);
    cmbProjectActivity = (Spinner) findViewById(R.id.trip_common_data_chooser_project_activity);
    txtPurpose = (EditText) findViewById(R.id.trip_common_data_chooser_purpose);
    lblStartDate = (TextView) findViewById(R.id.trip_common_data_chooser_start_date);
    lblInfo = (TextView) findViewById(R.id.trip_common_data_chooser_information);

    lblProjectPrompt = (TextView) findViewById(R.id.trip_common_data_chooser_project_prompt);
    lblActivityPrompt = (TextView) findViewById(R.id.trip_common_data_chooser_project_activity_prompt);

    lblCompanyPrompt = (TextView) findViewById(R.id.trip_common_data_chooser_company_prompt);
    cmbCompany = (Spinner) findViewById(R.id.trip_common_data_chooser_company);

    btnOk.setOnClickListener(this);
    btnDate.setOnClickListener(this);
    btnInfo.setOnClickListener(this);
    cmbTripType.setOnItemSelectedListener(this);
    cmbProject.setOnItemSelectedListener(this);
    cmbCompany.setOnItemSelectedListener(this);
    
    tripTypeTexts = getResources().getStringArray(R.array.trip_common_data_chooser_trip_types);
    tripTypes = getResources().getIntArray(R.array.trip_common_data_chooser_trip_type_values);
    
    // On the first creation for an existing trip, the selections come from the trip itself.
    // Otherwise they come from the properties saved by onPause, and after a recreation the date
    // and information also come from the Bundle. isFreshStart is then cleared, so
    // setInitialUIState keeps these values.
    if (trip != null && savedInstanceState == null) {
      latestCompanyId = trip.getCompany();
      latestProjectId = trip.getProjectId();
      latestSubProjectId = trip.getSubProjectId();
      latestShortName = trip.getProjectActivity();
      latestTripType = trip.getTripType().getDbValue();
    } else {
      latestCompanyId = PropertyUtils.get(this, LATEST_COMPANY_ID, null);
      latestProjectId = PropertyUtils.get(this, LATEST_PROJECT_ID, null);
      latestSubProjectId = PropertyUtils.get(this, LATEST_SUB_PROJECT_ID, null);
      latestShortName = PropertyUtils.get(this, LATEST_ACTIVITY_SHORT_NAME, null);
      // -1 is the fallback when no trip type was ever stored.
      latestTripType = PropertyUtils.get(this, LATEST_TRIP_TYPE, -1);
      if (savedInstanceState != null) {
        startDate = new Date(savedInstanceState.getLong(LATEST_START_DATE));
        lblInfo.setText(savedInstanceState.getString(LATEST_INFO));
        isFreshStart = false;
      }
    }

    // Must run after all fields above are set, since it builds the spinners from the latest*
    // values.
    setInitialUIState();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saved as milliseconds and turned back into a Date in onCreate and onRestoreInstanceState.
    outState.putLong(LATEST_START_DATE, startDate.getTime());
    outState.putString(LATEST_INFO, lblInfo.getText().toString());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Runs after onCreate and repeats the restore. It also builds startDateCal from the
    // denormalized date, which onCreateDialog passes to the picker.
    startDate = new Date(savedInstanceState.getLong(LATEST_START_DATE));
    lblInfo.setText(savedInstanceState.getString(LATEST_INFO));
    startDateCal = new GregorianCalendar();
    startDateCal.setTime(UtilsTripTracker.deNormalizeDate(startDate));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // On a later resume, the selections come back from the properties onPause wrote, so the
    // spinners rebuilt below keep the user's choices.
    if (!isFreshStart) {
      latestCompanyId = PropertyUtils.get(this, LATEST_COMPANY_ID, null);
      latestProjectId = PropertyUtils.get(this, LATEST_PROJECT_ID, null);
      latestSubProjectId = PropertyUtils.get(this, LATEST_SUB_PROJECT_ID, null);
      latestShortName = PropertyUtils.get(this, LATEST_ACTIVITY_SHORT_NAME, null);  
      latestTripType = PropertyUtils.get(this, LATEST_TRIP_TYPE, -1);
    }

    // Order matters: the project cursor must exist before the activity adapter reads the selected
    // project from it.
    createAndSetCompanyAdapter();
    createAndSetTripTypeAdapter();
    createAndSetProjectAdapter();
    // With projects not used, this call and createAndSetProjectAdapter do nothing.
    createAndSetProjectActivityAdapter(cmbProject.getSelectedItemPosition());

    isFreshStart = false;
  }

  @Override
  protected void onPause() {
    // Company stays null when the default company is forced or the list is empty.
    String company = null;
    if (!forceDefaultCompany && companies.getCount() > 0 && companies.moveToPosition(cmbCompany.getSelectedItemPosition())) {
      company = companies.getString(companies.getColumnIndex("company_id"));
    }
    
    // Without one report per trip the type is fixed to PERIODIC_REPORT, matching returnToCaller.
    int tripType = TripType.PERIODIC_REPORT.getDbValue();
    if (isOneReportPerTrip) {
      tripType = tripTypes[cmbTripType.getSelectedItemPosition()];
    }
    
    String project = null;
    String subProject = null;
    // A project is stored only while its spinner is enabled, so a read-only screen or an empty
    // list stores null.
    if (isProjectsAllowed && projects.getCount() > 0 && cmbProject.isEnabled() && projects.moveToPosition(cmbProject.getSelectedItemPosition())) {
      project = projects.getString(projects.getColumnIndex("project_id"));
      subProject = projects.getString(projects.getColumnIndex("sub_project_id"));
    }
    String shortName = null;
    // The enabled check comes first: without projects no activity list was ever made.
    if (isProjectsAllowed && cmbProjectActivity.isEnabled() && projectActivities.getCount() > 0
        && projectActivities.moveToPosition(cmbProjectActivity.getSelectedItemPosition())) {
      shortName = projectActivities.getString(projectActivities.getColumnIndex("short_name"));
    }

    // These values are what onResume and the next onCreate read back as the latest* selections.
    PropertyUtils.set(this, LATEST_COMPANY_ID, company);
    PropertyUtils.set(this, LATEST_TRIP_TYPE, tripType);
    PropertyUtils.set(this, LATEST_PROJECT_ID, project);
    PropertyUtils.set(this, LATEST_SUB_PROJECT_ID, subProject);
    PropertyUtils.set(this, LATEST_ACTIVITY_SHORT_NAME, shortName);

    super.onPause();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case START_DATE_DIALOG:
      // startDateCal was set by onClick or onRestoreInstanceState before this is called.
      IFSDatePicker startDateDialog = new IFSDatePicker(this, startDateCal);
      startDateDialog.setOnDateSetListener(dateListener);
      startDateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Removing the dialog on cancel, and in dateListener on set, makes the next showDialog
          // build a fresh picker from the current calendar instead of reusing the cached one.
          removeDialog(START_DATE_DIALOG);
        }
      });
      return startDateDialog;
    default:
      throw new IllegalStateException("Not implemented");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Menu creation, preparation and selection are delegated to MainMenuHandler; items it does not
    // handle fall back to the superclass.
    return MainMenuHandler.createMenu(this, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return MainMenuHandler.prepareMenu(this, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = MainMenuHandler.itemSelected(this, item);
    return handled ? true: super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      // Only the information editor result is used, and it is ignored for read-only trips; the
      // text comes back under "edit_text", the same key startInfoEditor sends.
      if (!isReadOnly && requestCode == EDIT_INFO) {
        lblInfo.setText(data.getStringExtra("edit_text"));
      }
    }
  }


  /**
   * Hides or disables widgets according to the configuration and the trip state, builds the
   * spinners once and fills the text fields. onResume then builds the spinners again.
   */
  private void setInitialUIState() {
    TripTrackerApplication application = (TripTrackerApplication)getApplication();
    // Try-me mode only changes the screen titles here and in startInfoEditor.
    boolean isTrying = application.isTrying();

    if (isTrying) {
      setTitle(R.string.manifest_tryme_trip_common_data_choooser_label);
    }

    if (forceDefaultCompany) {
      lblCompanyPrompt.setVisibility(View.GONE);
      cmbCompany.setVisibility(View.GONE);
    } else {
      createAndSetCompanyAdapter();
    }

    if (!isOneReportPerTrip) {
      lblTripType.setVisibility(View.GONE);
      cmbTripType.setVisibility(View.GONE);
    } else {
      createAndSetTripTypeAdapter();
    }
    createAndSetProjectAdapter();
    // Passing -1 when there are no projects makes moveToPosition fail, so the activity spinner
    // ends up disabled.
    createAndSetProjectActivityAdapter(isProjectsAllowed && projects.getCount() > 0 ? cmbProject.getSelectedItemPosition() : -1);

    // Only the first start for an existing trip loads its fields; after recreation the restored
    // values stay on screen. The edit texts of an existing trip are set on every start.
    if (trip != null) {
      // An existing trip, even a read-only one, gets the edit-done button text.
      btnOk.setText(R.string.trip_common_data_chooser_edit_trip_done_button_text);
      if (isTrying) {
        setTitle(R.string.trip_common_data_chooser_tryme_edit_trip_caption);
      }
    }
    if (trip != null && isFreshStart) {
      txtPurpose.setText(trip.getPurpose());
      startDate = trip.getStartDate();
      lblStartDate.setText(formatDateAndTime(startDate));
      lblInfo.setText(trip.getInformation());
    } else {
      if (isFreshStart) {
        // The default start is now, rounded down to the picker's minute interval with seconds
        // cleared; were the interval 15, 10:37:42 would become 10:30:00.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int minutes = (cal.get(Calendar.MINUTE) / IFSDatePicker.MINUTEINTERVAL) * IFSDatePicker.MINUTEINTERVAL;
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startDate = UtilsTripTracker.normalizeDate(cal.getTime());
        lblInfo.setText(null);
      }
      // After a recreation this shows the startDate restored from the Bundle.
      lblStartDate.setText(formatDateAndTime(startDate));
    }

    // The company spinner is not listed here because createAndSetCompanyAdapter already disables
    // it when isReadOnly is set.
    if (isReadOnly) {
      btnOk.setVisibility(View.INVISIBLE);
      btnDate.setEnabled(false);
      txtPurpose.setEnabled(false);
      cmbProject.setEnabled(false);
      cmbProjectActivity.setEnabled(false);
      cmbTripType.setEnabled(false);
    }

    // Disabling matters as well as hiding, since onPause and returnToCaller read a project only
    // from an enabled spinner.
    if (!isProjectsAllowed) {
      cmbProject.setEnabled(false);
      cmbProject.setVisibility(View.GONE);
      lblProjectPrompt.setVisibility(View.GONE);
      cmbProjectActivity.setEnabled(false);
      cmbProjectActivity.setVisibility(View.GONE);
      lblActivityPrompt.setVisibility(View.GONE);
    }
  }
  
  /**
   * Gets the drop down Spinner position of the corresponding trip type
   * @param tripTypeDbValue The trip type of which the positions is neeeded
   * @return The tripType's position in the spinner
   */
  private int getTripTypePosition(int tripTypeDbValue) {
    // Linear search returning the first matching position, or -1 when none matches, e.g. for a
    // stored value of -1.
    int pos = -1;
    for (int i = 0; i < tripTypes.length; i++) {
      if (tripTypes[i] == tripTypeDbValue) {
        pos = i;
        break;
      }
    }
    return pos;
  }

  private void createAndSetTripTypeAdapter() {
    // When the configuration does not ask for one report per trip, the spinner is hidden and never
    // gets an adapter.
    if (isOneReportPerTrip) {
      isSettingTripType = true;
      int initPos = getTripTypePosition(latestTripType);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tripTypeTexts);
      adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
      cmbTripType.setAdapter(adapter);
      if (initPos >= 0) {
        cmbTripType.setSelection(initPos);
      }
      isSettingTripType = false;
    }
  }

  private void createAndSetCompanyAdapter() {
    if (!forceDefaultCompany) {
      // Finds the row whose company_id equals latestCompanyId, then rewinds the cursor before
      // handing it to the adapter.
      companies = Company.getAllAsCursor(this);
      startManagingCursor(companies);

      int initPos = -1;
      if (latestCompanyId != null && companies.moveToFirst()) {
        int colCompanyId = companies.getColumnIndex("company_id");
        do {
          if (latestCompanyId.equals(companies.getString(colCompanyId))) {
            initPos = companies.getPosition();
            break;
          }
        } while (companies.moveToNext());
        companies.moveToFirst();
      }

      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, companies,
          new String[]{"description"}, new int[]{android.R.id.text1});

      adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
      cmbCompany.setAdapter(adapter);

      if (initPos >= 0) {
        cmbCompany.setSelection(initPos);
      }
      // Disabled for an empty list or a read-only trip.
      cmbCompany.setEnabled(companies.getCount() > 0 && !isReadOnly);
    }
  }


  private void createAndSetProjectAdapter() {
    if (isProjectsAllowed) {
      projects = Project.getAllProjects(this);
      startManagingCursor(projects);

      int initPos = -1;
      // A match needs both ids, so ("P1","A") and ("P1","B") are different entries; if either
      // remembered id is null, the first project stays selected.
      if (latestProjectId != null && latestSubProjectId != null && projects.moveToFirst()) {
        int colProjId = projects.getColumnIndex("project_id");
        int colSubProjId = projects.getColumnIndex("sub_project_id");
        do {
          if (latestProjectId.equals(projects.getString(colProjId)) && latestSubProjectId.equals(projects.getString(colSubProjId))) {
            initPos = projects.getPosition();
            break;
          }
        } while (projects.moveToNext());
        projects.moveToFirst();
      }

      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, projects,
          new String[]{"local_name"}, new int[]{android.R.id.text1});

      adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
      cmbProject.setAdapter(adapter);

      if (initPos >= 0) {
        cmbProject.setSelection(initPos);
      }
      // Disabled for an empty list or a read-only trip; returnToCaller then treats the project as
      // absent.
      cmbProject.setEnabled(projects.getCount() > 0 && !isReadOnly);
    }
  }

  /**
   * projPos is a position in the projects cursor; -1 or a position past the end disables the
   * activity spinner and leaves projectActivities unchanged.
   */
  private void createAndSetProjectActivityAdapter(int projPos) {
    if (isProjectsAllowed) {
      if (projects.moveToPosition(projPos)) {
        String project = projects.getString(projects.getColumnIndex("project_id"));
        String subProject = projects.getString(projects.getColumnIndex("sub_project_id"));

        // Activities of the chosen project and sub-project, ordered by short_name.
        projectActivities = DbHelper.query(this, "activity", ProjectActivity.ALL_VIEW_COLUMNS, PA_WHERE, new String[]{project, subProject}, "short_name");
        startManagingCursor(projectActivities);

        int initPos = -1;
        // The remembered activity is preselected only when all three ids match, so after switching
        // to another project the first activity is selected.
        if (latestProjectId != null && latestSubProjectId != null && latestShortName != null && projectActivities.moveToFirst()) {
          int colProjId = projectActivities.getColumnIndex("project_id");
          int colSubProjId = projectActivities.getColumnIndex("sub_project_id");
          int colShortName = projectActivities.getColumnIndex("short_name");
          do {
            if (latestProjectId.equals(projectActivities.getString(colProjId)) 
                && latestSubProjectId.equals(projectActivities.getString(colSubProjId))
                && latestShortName.equals(projectActivities.getString(colShortName))) {
              initPos = projectActivities.getPosition();
              break;
            }
          } while (projectActivities.moveToNext());
          projectActivities.moveToFirst();
        }

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, projectActivities,
            new String[]{"description"}, new int[]{android.R.id.text1});

        adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
        cmbProjectActivity.setAdapter(adapter);

        if (initPos >= 0) {
          cmbProjectActivity.setSelection(initPos);
        }
        cmbProjectActivity.setEnabled(projectActivities.getCount() > 0 && !isReadOnly);
      } else {
        cmbProjectActivity.setEnabled(false);
      }
    }
  }

  private String formatDateAndTime(Date date) {
    // Returns null for a null date; otherwise short date and time formatted in GMT, not the device
    // time zone.
    String result = null;
    if (date != null) {
      if (dateFormat == null) {
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      result = dateFormat.format(date);
    }
    return result;
  }

  private void startInfoEditor() {
    Intent i = new Intent(this, LongTextEditor.class);
    if (((TripTrackerApplication)getApplication()).isTrying()) {
      i.putExtra("caption", getString(R.string.trip_common_data_chooser_tryme_edit_info_caption));
    } else {
      i.putExtra("caption", getString(R.string.trip_common_data_chooser_edit_info_caption));
    }
    // The current text goes to the editor, which may return empty text and at most 2000
    // characters; the read-only flag is passed through, and the result arrives in onActivityResult
    // under EDIT_INFO.
    i.putExtra("edit_text", lblInfo.getText().toString());
    i.putExtra("empty_text_allowed", true);
    i.putExtra("max_length", 2000);
    i.putExtra("read_only", isReadOnly);
    startActivityForResult(i, EDIT_INFO);
  }

  private void returnToCaller() {
    // Checks the project choice, then either updates the existing trip or returns the choices to
    // the caller, and finishes only on success.
    String information = lblInfo.getText().toString();
    
    int tripType = TripType.PERIODIC_REPORT.getDbValue();
    if (isOneReportPerTrip) {
      tripType = tripTypes[cmbTripType.getSelectedItemPosition()];
    }
    
    Company company;
    if (!forceDefaultCompany && companies.getCount() > 0 && companies.moveToPosition(cmbCompany.getSelectedItemPosition())) {
      company = Company.getByCompanyId(this, companies.getString(companies.getColumnIndex("company_id")));
    } else {
      // Falls back to the default company when it is forced or nothing can be selected.
      company = Company.getDefault(this);
    }
    
    String project = null;
    String subProject = null;
    // Stays true when no project is selected, so under mandatory project handling a missing
    // project also fails the dummy check below.
    boolean isDummyProject = true;
    if (cmbProject.isEnabled() &&  projects.moveToPosition(cmbProject.getSelectedItemPosition())) {
      project = projects.getString(projects.getColumnIndex("project_id"));
      subProject = projects.getString(projects.getColumnIndex("sub_project_id"));
      isDummyProject = projects.getInt(projects.getColumnIndex("is_dummy")) == 1;
    }
    
    long projectActivityId = 0;
    String shortName = null;
    if (cmbProjectActivity.isEnabled()) { 
      // For a cursor adapter the item id is the row's _id column, so this is the activity's row
      // id, not its short name.
      projectActivityId = cmbProjectActivity.getSelectedItemId();
      if (projectActivities.moveToPosition(cmbProjectActivity.getSelectedItemPosition())) {
        shortName = projectActivities.getString(projectActivities.getColumnIndex("short_name"));
      }
    }


    // When projects are used, project, sub-project and activity short name are all required; the
    // screen then stays open with a message.
    if ((project == null || subProject == null || shortName == null) && isProjectsAllowed) {
      Toast.makeText(this, R.string.trip_common_data_chooser_activity_no_project, Toast.LENGTH_LONG).show();
      return;
    }
    
    // mandatory project handling does not accept a dummy project
    if (config.getProjectHandling() == Configuration.PROJECT_MANDATORY && isDummyProject) {
      Toast.makeText(this, R.string.trip_common_data_chooser_activity_no_project, Toast.LENGTH_LONG).show();
      return;
    }

    // Existing trip: all fields including the company's employee number, expense rule and
    // organization code are copied onto the trip before saving.
    if (trip != null) {
      trip.setTripType(TripType.getValue(tripType));
      trip.setPurpose(txtPurpose.getText().toString());
      trip.setStartDate(startDate);
      trip.setCompany(company.getCompanyId());
      trip.setEmpNo(company.getEmpNo());
      trip.setExpenseRule(company.getExpenseRule());
      trip.setOrgCode(company.getOrgCode());
      trip.setProjectId(project);
      trip.setSubProjectId(subProject);
      trip.setProjectActivity(shortName);
      trip.setInformation(information);

      if (isOneReportPerTrip) {
        // The day and travel event lists produced for the new start date are saved in the same
        // transaction as the trip, so either all rows commit or none do.
        List<Day> days = Day.alignDates(this, trip, startDate);
        List<TravelEvent> events = TravelEvent.alignDates(this, trip, startDate);
        Transaction tx = DbHelper.createTransaction(this);
        try {
          tx.begin();
          trip.save(tx);
          for (Day day : days) {
            day.save(tx);
          }
          for (TravelEvent event : events) {
            event.save(tx);
          }
          tx.commit();
        } catch (SQLException e) {
          // On an SQL error the transaction is rolled back if still active, the message is shown
          // and the screen stays open.
          if (tx.isActive()) {
            tx.rollback();
          }
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Transaction tx = DbHelper.createTransaction(this);
        try {
          tx.begin();
          trip.save(tx);
          tx.commit();
        } catch (SQLException e) {
          if (tx.isActive()) {
            tx.rollback();
          }
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
          return;
        }
      }
      finish();
    } else {
      // New trip: the caller receives the start date as milliseconds and the company id; project
      // keys are added only when projects are used.
      Intent i = new Intent();
      i.putExtra("trip_type", tripType);
      i.putExtra("purpose", txtPurpose.getText().toString());
      i.putExtra("start_date", startDate.getTime());
      i.putExtra("company", company.getCompanyId());  
      if (isProjectsAllowed) { 
        i.putExtra("project", project);
        i.putExtra("sub_project", subProject);
        // Here the activity is passed as its row id, while the existing-trip path stores its short
        // name.
        i.putExtra("project_activity_id", projectActivityId);
      }
      i.putExtra("information", information);
      setResult(RESULT_OK, i);
      finish();
    }
  }

  // event handlers
  @Override
  public void onClick(View v) {
    if (v == btnOk) {
      returnToCaller();
    } else if (v == btnDate) {
      // A fresh calendar is built from the current start date each time, so the picker opens on
      // the value shown.
      startDateCal = new GregorianCalendar();
      startDateCal.setTime(UtilsTripTracker.deNormalizeDate(startDate));
      showDialog(START_DATE_DIALOG);
    } else if (v == btnInfo) {
      startInfoEditor();
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> view, View item, int pos, long id) {
    if (view == cmbProject) {
      // Any project change rebuilds the activity list for the newly selected project.
      createAndSetProjectActivityAdapter(pos);
    }
    // Type changes are restricted only for an existing trip; a new trip may take any type.
    if (view == cmbTripType && trip != null && !isSettingTripType) {
      TripType currentTripType = trip.getTripType();
      boolean isOk = false;
      TripType requestedTripType = TripType.getValue(tripTypes[pos]);
      // Each case rejects the types the current one may not turn into. For example, a DOMESTIC
      // trip set to MILEAGE_ONLY leaves isOk false, and an INTERNATIONAL trip also may not become
      // DOMESTIC.
      switch (currentTripType) {
        case MILEAGE_ONLY:
          if (requestedTripType != TripType.EXPENSE_ONLY && requestedTripType != TripType.ENTERTAINMENT_ONLY) {
            isOk = true;
          }
          break;
        case EXPENSE_ONLY:
          if (requestedTripType != TripType.MILEAGE_ONLY && requestedTripType != TripType.ENTERTAINMENT_ONLY) {
            isOk = true;
          }
          break;
        case ENTERTAINMENT_ONLY:
          if (requestedTripType != TripType.MILEAGE_ONLY && requestedTripType != TripType.EXPENSE_ONLY) {
            isOk = true;
          }
          break;
        case DOMESTIC:
          if (requestedTripType != TripType.EXPENSE_ONLY && requestedTripType != TripType.MILEAGE_ONLY && requestedTripType != TripType.ENTERTAINMENT_ONLY) {
            isOk = true;
          }
          break;
        case INTERNATIONAL:
          if (requestedTripType != TripType.EXPENSE_ONLY && requestedTripType != TripType.MILEAGE_ONLY && requestedTripType != TripType.ENTERTAINMENT_ONLY && requestedTripType != TripType.DOMESTIC) {
            isOk = true;
          }
          break;
        default:
          // Reached for any current type not listed above; the message names the requested type.
          throw new IllegalStateException("Trip type" + requestedTripType.toString() + " is not implemented");
      }
      if (!isOk) {
        Toast.makeText(this, R.string.trip_common_data_chooser_activity_illegal_restriction, Toast.LENGTH_LONG).show();
        // Puts the spinner back on the trip's stored type; if this fires the listener again, the
        // check passes because each case accepts its own type.
        int currentPos = getTripTypePosition(trip.getTripType().getDbValue());
        if (currentPos >= 0) {
          cmbTripType.setSelection(currentPos);
        }
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> view) {
    // nothing
  }

  /**
   * Rounds the chosen time down to the minute interval, clears seconds and milliseconds,
   * normalizes it like the default start date, then shows it and discards the dialog.
   */
  private IFSDatePicker.onDateSetListener dateListener = new IFSDatePicker.onDateSetListener() {
    @Override
    public void onDateSet(Calendar setDate) {
      int minutes = (setDate.get(Calendar.MINUTE) / IFSDatePicker.MINUTEINTERVAL) * IFSDatePicker.MINUTEINTERVAL;
      setDate.set(Calendar.MINUTE, minutes);
      setDate.set(Calendar.SECOND, 0);
      setDate.set(Calendar.MILLISECOND, 0);

      startDate = UtilsTripTracker.normalizeDate(setDate.getTime());
      lblStartDate.setText(formatDateAndTime(startDate));
      removeDialog(START_DATE_DIALOG);
    }
  };
}
