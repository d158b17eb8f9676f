/*
 * Lets the user create or edit one receipt for a day of a trip: reference, total, tax, expense
 * code, currency, an optional project and activity, and an optional photo. onCreate loads the
 * trip, day and receipt from row ids in the launching intent and builds the views. It then
 * restores values from the saved Bundle, the receipt or stored preferences, and fills the
 * spinners, project labels and image from them. Photos come from a camera intent writing to a new
 * external file, and three file-name fields track the shown, previous and stored picture so that
 * replaced files can be deleted. Saving validates the form into a ValidationInfo, writes the
 * receipt and day in one transaction, and keeps the chosen expense code and currency as defaults
 * for the next new receipt.
 */
package com.draterio.triptracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.SDCardHandler;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.Currency;
import com.draterio.triptracker.storage.Day;
import com.draterio.triptracker.storage.ExpenseCode;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.Receipt;
import com.draterio.triptracker.storage.Trip;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**
 * Handles clicks itself: onClick compares the clicked view against the button and image fields.
 */
public class ReceiptReportActivity extends IFSActivity implements View.OnClickListener {
	
	private static final String TAG = ReceiptReportActivity.class.getSimpleName();
    /**
     * Bundle keys for the three image file names, kept when the activity is recreated.
     */
    private static final String CURRENT_IMAGE_FILE = "receipt.current_image_file";
    private static final String BACKUP_IMAGE_FILE = "receipt.backup_image_file";
    private static final String ORIGINAL_IMAGE_FILE = "receipt.original_image_file";
    /**
     * These keys are used in the saved-instance Bundle and, for expense rule, expense code and
     * currency, also as stored preference keys, so a new receipt starts with the last saved
     * choices.
     */
    private static final String LATEST_EXPENSE_RULE = "receipt.latest_expense_rule";
    private static final String LATEST_EXPENSE_CODE = "receipt.latest_expense_code";
    private static final String LATEST_CURRENCY_CODE = "receipt.latest_currency_code";
    private static final String LATEST_PROJ_ID = "receipt.latest_project";
    private static final String LATEST_SUB_PROJ_ID = "receipt.latest_sub_project";
    private static final String LATEST_PROJECT_ACTIVITY = "receipt.latest_project_activity";
    /**
     * Request codes told apart in onActivityResult; the storage permission request uses its own
     * literal 1 in the separate onRequestPermissionsResult callback.
     */
    private static final int CAMERA_ACTION = 1;
    private static final int PROJECT_ACTION = 2;
    /**
     * Path, prefix and extension passed to SDCardHandler.createUniqueFileName for each new photo.
     */
    private static final String FILE_PATH = "TripTracker";
    private static final String FILE_PREFIX = ".receipts/image";
    private static final String FILE_TYPE = "jpg";
    
    private Day currentDay;
    private Trip currentTrip;
    private Configuration config;
    /**
     * Null when adding a new receipt; set when the intent carries a receipt_id, which also
     * switches restoreState, the save button text and cleanup.
     */
    private Receipt receipt;
    private EditText txtReference;
    private EditText txtTaxAmount;
    private EditText txtTotalCost;
    private ImageView imgPhoto;
    private Button btnDeleteImage;
    private Button btnSaveReceipt;
    private ImageButton btnAddPhoto;
    private Button btnCancel;
    /**
     * Cursors behind the two spinners; a spinner position maps to the cursor row at that position,
     * which saveState and validateInput rely on when reading the selection.
     */
    private Cursor expenseCodes;
    private Cursor currencyCodes;
    private Spinner cmbCurrency;
    private Spinner cmbExpenseCode;
    /**
     * File currently shown; null when there is no picture.
     */
    private String currentImageFileName;
    /**
     * Holds the previous current file while the camera runs, so a cancelled capture can go back to
     * it and a successful one can delete it.
     */
    private String backupImageFileName;
    /**
     * Picture stored on the receipt being edited; deleteCurrentImage and onActivityResult never
     * delete it, only cleanup does once the saved receipt points elsewhere.
     */
    private String originalImageFileName;
    /**
     * Selections carried between restoreState, the spinners, the project chooser, saveState and
     * validateInput.
     */
    private String latestExpenseRule;
    private String latestExpenseCode;
    private String latestCurrencyCode;
    private String latestProjectId;
    private String latestSubProjectId;
    private String latestProjectActivity;
    private ViewGroup layoutCurrencyBox;
    private ViewGroup layoutPhotoBox;
    /**
     * True when the trip is not in progress; disables every editing control.
     */
    private boolean isReadOnly;

    private TextView lblProject;
    private TextView lblProjectActivity;
    private ImageButton btnProjectActivity;
    private ViewGroup projectActivityBox;

    private boolean deviceHasCamera;
    private boolean isFrontCamera;
    private boolean isUnknownCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.receipt_report_layout);

        // FEATURE_CAMERA covers only a back-facing camera, so when it is missing the checks below
        // fall back to a front camera on API 9 and to any camera on API 17.
        deviceHasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !deviceHasCamera) {
            // The flag is set before the feature check, so it records that the fallback ran,
            // whatever the check returns.
            isFrontCamera = true;
            deviceHasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }
        // on API 17 and later, also check for any kind of camera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !deviceHasCamera) {
            isUnknownCamera = true;
            deviceHasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }

        config = Configuration.get(this);

        // A missing or zero receipt_id leaves receipt null, which means a new receipt is being
        // added.
        currentTrip = getCurrentTrip();
        currentDay = getCurrentDay();
        receipt = getCurrentReceipt();
        // Must be set before initializeUI, which disables the controls from it.
        isReadOnly = currentTrip.getTripState() != TripState.IN_PROGRESS;
        
        initializeUI();
        // Runs after initializeUI because it writes into the text fields, and before the setters
        // below, which read the latest values and currentImageFileName.
        restoreState(savedInstanceState);
        setPurposeText();
        setSaveButtonText();
        setProjectActivityBox();
        setExpenseCodeSpinner();
        setCurrencySpinner();
        displayImage();
    }

    private void initializeUI() {
    	TripTrackerApplication app = (TripTrackerApplication)getApplication();

        if (app.isTrying()) {
            setTitle(R.string.manifest_tryme_receipt_report_label);
        }

        txtReference = (EditText)findViewById(R.id.save_receipt_reference);
        txtTaxAmount = (EditText)findViewById(R.id.receipt_tax_amount);
        txtTotalCost = (EditText)findViewById(R.id.receipt_total_cost);
        cmbCurrency = (Spinner)findViewById(R.id.receipt_currency_code);
        cmbExpenseCode = (Spinner)findViewById(R.id.save_receipt_expense_code_desc);
        imgPhoto = (ImageView)findViewById(R.id.receipt_picture);
        btnDeleteImage = (Button)findViewById(R.id.delete_picture_button);
        btnSaveReceipt = (Button)findViewById(R.id.receipt_save_receipt_button);
        btnAddPhoto = (ImageButton)findViewById(R.id.add_receipt_picture_button);
        btnCancel = (Button)findViewById(R.id.receipt_cancel_button);
        layoutCurrencyBox = (ViewGroup)findViewById(R.id.receipt_currency_box);
        layoutPhotoBox = (ViewGroup)findViewById(R.id.save_receipt_photo_frame);

        lblProject = (TextView)findViewById(R.id.receipt_report_project);
        lblProjectActivity = (TextView)findViewById(R.id.receipt_report_project_activity);
        projectActivityBox = (ViewGroup)findViewById(R.id.receipt_report_project_activity_box);
        btnProjectActivity = (ImageButton)findViewById(R.id.receipt_report_project_activity_button);

        // A read-only screen registers no listeners on these controls, so only the image and the
        // cancel button below respond.
        if (isReadOnly) {
        	btnDeleteImage.setEnabled(false);
            btnSaveReceipt.setEnabled(false);
            btnAddPhoto.setEnabled(false);
            btnProjectActivity.setEnabled(false);
            txtReference.setEnabled(false);
            cmbExpenseCode.setEnabled(false);
            txtTaxAmount.setEnabled(false);
            txtTotalCost.setEnabled(false);
            cmbCurrency.setEnabled(false);
        }
        else {
            // The photo buttons only get listeners when media handling is configured and a camera
            // exists; otherwise the whole photo box is hidden below.
            if (config.canHandleMedia() && deviceHasCamera) {
            	btnDeleteImage.setOnClickListener(this);
                btnAddPhoto.setOnClickListener(this);
            }
            btnSaveReceipt.setOnClickListener(this);
            btnProjectActivity.setOnClickListener(this);
        }
        
        // Currency is only chosen on international trips and periodic reports, the same two types
        // for which validateInput reads the currency spinner.
        if (currentTrip.getTripType() != TripType.INTERNATIONAL && currentTrip.getTripType() != TripType.PERIODIC_REPORT) {
        	layoutCurrencyBox.setVisibility(View.GONE);
        }
        
        if (!config.canHandleMedia() || !deviceHasCamera) {
        	layoutPhotoBox.setVisibility(View.GONE);
        }
        
        // Always clickable, even when read-only, so a stored picture can still be opened in a
        // viewer.
        imgPhoto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // saveState also copies the current spinner selections into the latest fields before
        // storing them.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onBackPressed() 	
	{	
	    // Deletes the original picture if the saved receipt no longer uses it, before the activity
	    // closes.
	    cleanup();
    	super.onBackPressed();	
	}	

    /**
     * Chooses where the first values come from: stored preferences plus the trip's project for a
     * new receipt, the receipt itself when editing, or the saved Bundle after recreation. The
     * Bundle path sets no text fields.
     */
    private void restoreState(Bundle state) {
        if (state == null) {
            if (receipt == null) {
                // restore defaults from configuration
                latestExpenseRule = PropertyUtils.get(this, LATEST_EXPENSE_RULE, null);
                latestExpenseCode = PropertyUtils.get(this, LATEST_EXPENSE_CODE, null);
                latestCurrencyCode = PropertyUtils.get(this, LATEST_CURRENCY_CODE, null);
                latestProjectId = currentTrip.getProjectId();
                latestSubProjectId = currentTrip.getSubProjectId();
                latestProjectActivity = currentTrip.getProjectActivity();
            }
            else {
                // restore from receipt
                txtReference.setText(receipt.getDescription());
                // Amounts are formatted with the receipt's own currency decimal count.
                int decimals = receipt.getCurrencyDecimals();
                FixedDecimalFormat amountFormat = new FixedDecimalFormat(decimals);
                txtTotalCost.setText(amountFormat.format(receipt.getTotalCost()));
                // A negative tax amount means tax was not entered (validateInput stores -1 for an
                // empty field), so it shows as an empty field.
                txtTaxAmount.setText(receipt.getTaxAmount() < 0 ? "" : amountFormat.format(receipt.getTaxAmount()));
                latestExpenseRule = receipt.getExpenseRule();
                latestExpenseCode = receipt.getExpenseCode();
                latestCurrencyCode = receipt.getCurrencyCode();
                latestProjectId = receipt.getProjectId();
                latestSubProjectId = receipt.getSubProjectId();
                latestProjectActivity = receipt.getProjectActivity();
                currentImageFileName = receipt.getPictureFile();
                // Remembering the stored picture lets later replacements or deletions tell it
                // apart from files taken during this edit.
                originalImageFileName = currentImageFileName;
            }
        }
        else {
            // restore saved state
        	currentImageFileName = state.getString(CURRENT_IMAGE_FILE);
            backupImageFileName = state.getString(BACKUP_IMAGE_FILE);
            originalImageFileName = state.getString(ORIGINAL_IMAGE_FILE);
            latestExpenseRule = state.getString(LATEST_EXPENSE_RULE);
            latestExpenseCode = state.getString(LATEST_EXPENSE_CODE);
            latestCurrencyCode = state.getString(LATEST_CURRENCY_CODE);
            latestProjectId = state.getString(LATEST_PROJ_ID);
            latestSubProjectId = state.getString(LATEST_SUB_PROJ_ID);
            latestProjectActivity = state.getString(LATEST_PROJECT_ACTIVITY);
        }
    }

    /**
     * Reads the rows at the selected spinner positions; if a cursor cannot move there, as with an
     * empty list and position -1, the previous latest values are neither updated nor written.
     */
    private void saveState(Bundle state) {
        state.putString(CURRENT_IMAGE_FILE, currentImageFileName);
        state.putString(BACKUP_IMAGE_FILE, backupImageFileName);
        state.putString(ORIGINAL_IMAGE_FILE, originalImageFileName);

        if (expenseCodes.moveToPosition(cmbExpenseCode.getSelectedItemPosition())) {
            latestExpenseRule = expenseCodes.getString(expenseCodes.getColumnIndex("expense_rule"));
            latestExpenseCode = expenseCodes.getString(expenseCodes.getColumnIndex("expense_code"));
            state.putString(LATEST_EXPENSE_RULE, latestExpenseRule);
            state.putString(LATEST_EXPENSE_CODE, latestExpenseCode);
        }

        if (currencyCodes.moveToPosition(cmbCurrency.getSelectedItemPosition())) {
            latestCurrencyCode = currencyCodes.getString(currencyCodes.getColumnIndex("currency_code"));
            state.putString(LATEST_CURRENCY_CODE, latestCurrencyCode);
        }
        state.putString(LATEST_PROJ_ID, latestProjectId);
        state.putString(LATEST_SUB_PROJ_ID, latestSubProjectId);
        state.putString(LATEST_PROJECT_ACTIVITY, latestProjectActivity);
    }

    /**
     * A new receipt keeps the layout's default button text; editing switches it to the general
     * save label.
     */
    private void setSaveButtonText() {
        if (receipt != null) {
            btnSaveReceipt.setText(R.string.general_save);
        }
    }

    private void setPurposeText() {
        TextView purposeText = (TextView)findViewById(R.id.save_receipt_header).findViewById(R.id.trip_header_purpose_text);
        purposeText.setText(currentTrip.getPurpose());
    }

    private void setProjectActivityBox() {
        // The project box is hidden when there is one report per trip or when projects are not
        // used.
        boolean view = !(config.oneReportPerTrip() || config.getProjectHandling() == Configuration.PROJECT_NOT_USED);
        if (view) {

            setProjectActivityText();

            projectActivityBox.setVisibility(View.VISIBLE);

            // INVISIBLE hides the button but keeps its space in the layout.
            if (!isReadOnly)
                btnProjectActivity.setVisibility(View.VISIBLE);
            else
                btnProjectActivity.setVisibility(View.INVISIBLE);
        }
        else {
        	projectActivityBox.setVisibility(View.GONE);
        }
    }

    /**
     * An empty activity short name shows the dummy project and activity; otherwise both are looked
     * up from the latest ids.
     */
    private void setProjectActivityText() {
        Project project;
        ProjectActivity projectActivity;

        if (TextUtils.isEmpty(latestProjectActivity)) {
            project = Project.getDummy(this);
            projectActivity = ProjectActivity.getDummy(this);
        }
        else {
            project = Project.get(this, latestProjectId, latestSubProjectId);
            projectActivity = ProjectActivity.getByShortName(this, latestProjectActivity);
        }

        lblProject.setText(project.getLocalName());
        lblProjectActivity.setText(projectActivity.getDesc());
    }

    /**
     * Does nothing when photos are not supported, leaving the photo box hidden by initializeUI. A
     * name whose file no longer exists falls back to the add-photo state, the same as no name.
     */
    private void displayImage() {
        if (config.canHandleMedia() && deviceHasCamera) {
            if (currentImageFileName != null && SDCardHandler.fileExists(currentImageFileName)) {
                // reset camera dialog buttons
            	if (isReadOnly) {
            		btnDeleteImage.setVisibility(View.GONE);
            	}
            	else {
            		btnDeleteImage.setVisibility(View.VISIBLE);
            	}
            	btnAddPhoto.setVisibility(View.GONE);
                // set image and show
            	imgPhoto.setVisibility(View.VISIBLE);

                // load image, insert into ImageView and show
                int decodeFactor = 1;
                
                // The sample size grows with file size: a 500,000-byte file exceeds 100000, so
                // inSampleSize is 4 and the bitmap is decoded at a quarter of its width and
                // height, one sixteenth of the pixels.
                long fileSize = SDCardHandler.getFileSize(currentImageFileName);
                // calculate scale to use to avoid STATUS_NO_MEMORY on memory constrained devices
                if (fileSize > 1000000) decodeFactor = 8; // 1MB
                else if (fileSize > 100000) decodeFactor = 4; // 100KB
                else if (fileSize > 50000) decodeFactor = 2; // 50KB

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = decodeFactor;

                Bitmap photo = BitmapFactory.decodeFile(currentImageFileName, options);
                
                // rotate the picture according to its EXIF orientation
                ExifInterface ei=null;
                // If the EXIF data cannot be read, the orientation falls back to
                // ORIENTATION_UNDEFINED before being turned into an angle.
                try {
                	ei = new ExifInterface(currentImageFileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
                int orientation = ei != null
                        ? ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                        : ExifInterface.ORIENTATION_UNDEFINED;
                
                int angle = UtilsTripTracker.getAngle(orientation);
                Bitmap rotatedPhoto = UtilsTripTracker.rotateImage(photo, angle);  
                imgPhoto.setImageBitmap(rotatedPhoto);
            }
            else {
                // reset camera dialog buttons
                btnAddPhoto.setVisibility(View.VISIBLE);
                btnDeleteImage.setVisibility(View.GONE);
                // hide image view
                imgPhoto.setVisibility(View.GONE);
            }
            
            // On a read-only screen both buttons end up hidden, whichever branch ran above.
            if (isReadOnly) {
            	btnAddPhoto.setVisibility(View.GONE);
            	btnDeleteImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the current name into backupImageFileName before creating a new unique external file,
     * so onActivityResult can return to it or delete it.
     */
    private void startCamera() {
        // generate full file name for the new picture
        try {
        	backupImageFileName = currentImageFileName;
            String internalName = SDCardHandler.createUniqueFileName(FILE_PATH, FILE_PREFIX, FILE_TYPE);
            currentImageFileName = SDCardHandler.createExternalStorageFile(internalName);
		} catch (IOException e1) {
			// We need to restore old filename
	        currentImageFileName = backupImageFileName;
	        Log.e(TAG, "Error getting file name from SDCardHandler", e1);
	        Toast.makeText(this, getString(R.string.receipt_report_activity_file_write_error), Toast.LENGTH_LONG).show();
			return;
		}
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // FileProvider gives the camera app a content URI for the new file; the authority string
        // must match the provider declared for the app.
        Uri uriSavedImage=FileProvider.getUriForFile(this, "com.draterio.triptracker.provider",new File(currentImageFileName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result arrives in onActivityResult under CAMERA_ACTION.
        startActivityForResult(intent, CAMERA_ACTION);
    }
    
    /**
     * Returns true when storage writes are allowed. On API 23 and above, a missing grant starts a
     * request with code 1 and returns false, and the camera is then started from
     * onRequestPermissionsResult instead.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"Permission is granted");
                return true;
            } else {

                Log.d(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
        	Log.d(TAG,"Permission is granted");
           return true;
        }
    }
    private void startCameraIfPermitted()
    {
    	if (isStoragePermissionGranted())
        {
            startCamera();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                	
                	// shouldShowRequestPermissionRationale returns false once the user has chosen
                	// not to be asked again, so the dialog offers the app's settings page, where
                	// the permission can still be granted.
                	if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                		builder.setTitle(R.string.receipt_report_activity_RunPer_head);
                		builder.setPositiveButton(R.string.receipt_report_activity_RunPer_Pos_bt, new AlertDialog.OnClickListener() {
                		    @Override
                		    public void onClick(DialogInterface dialog, int which) {
                		        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		        startActivity(intent);
                		    }
                		});
                		builder.setNegativeButton(R.string.receipt_report_activity_RunPer_Neg_bt, new AlertDialog.OnClickListener() {
                		    @Override
                		    public void onClick(DialogInterface dialog, int which) {
                		    }
                		});
                		builder.setMessage(R.string.receipt_report_activity_RunPer_body);
                		AlertDialog alert = builder.create();
                		alert.show();
                	}
                    
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_ACTION) {
            if (resultCode != RESULT_OK) {
                // Restore old filename
                currentImageFileName = backupImageFileName;
            }
            else {
                // delete the preserved original image
                if (backupImageFileName != null && !backupImageFileName.equals(originalImageFileName)) {
                    // Example: editing a receipt with picture A, the user takes B, then C. After B
                    // the backup is A, the original, which is kept; after C the backup is B, which
                    // is deleted.
                    SDCardHandler.deleteFile(backupImageFileName);
                }
                backupImageFileName = null;
            }
            displayImage();
        }
        else if (requestCode == PROJECT_ACTION && resultCode == RESULT_OK) {
            latestProjectId = data.getStringExtra("project");
            latestSubProjectId = data.getStringExtra("subproject");
            latestProjectActivity = data.getStringExtra("shortname");
            setProjectActivityText();
        }
    }

    public void onClick(View view) {

        if (view == btnAddPhoto) {
        	startCameraIfPermitted();
        }
        //added intent for opening the image in gallery/gallery like application
        else if (view == imgPhoto)
        {
        	Intent intent = new Intent();
        	intent.setAction(android.content.Intent.ACTION_VIEW);
            // Tries the content URI first; if no app handles it, retries with a plain file URI and
            // the image/jpeg type before showing an error.
            Uri uriSavedImage=FileProvider.getUriForFile(this, "com.draterio.triptracker.provider",new File(currentImageFileName));
            intent.setDataAndType(uriSavedImage, "image/jpg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
            if (resInfoList.size()>0)
            	startActivity(intent);
            else
            {
            	intent.setDataAndType(Uri.fromFile(new File(currentImageFileName)), "image/jpeg");
            	resInfoList = getPackageManager().queryIntentActivities(intent, 0);
            	if (resInfoList.size() > 0)
            		startActivity(intent);
            	else
            		 Toast.makeText(this,  getString(R.string.string_cant_open_image), Toast.LENGTH_LONG).show();
            }
        }
        else if (view == btnDeleteImage) {
        	// displayImage then shows the add-photo button again.
        	deleteCurrentImage();
            displayImage();
        }
        else if (view == btnSaveReceipt) {
            // validateInput shows its own toast on failure, so a failed check just leaves the
            // screen open.
            ValidationInfo valInfo = validateInput();
            if (valInfo.isValid) {
                saveReceipt(valInfo);
                // cleanup runs after saving, when the receipt's picture file already holds the
                // current file name.
                cleanup();
                this.finish();
            }
        }
        else if (view == btnCancel) {
            cleanup();
            this.finish();
        }
        else if (view == btnProjectActivity) {

            Intent i = new Intent(this, ProjectChooserActivity.class);
            i.putExtra("project", latestProjectId);
            i.putExtra("subproject", latestSubProjectId);
            i.putExtra("shortname", latestProjectActivity);
            i.putExtra("trip_id", currentTrip.getRowId());
            startActivityForResult(i, PROJECT_ACTION);
        }
    }

    /**
     * A file taken during this edit is deleted at once. The original stays on disk, so cancelling
     * keeps the receipt's stored picture; cleanup removes it only after a save.
     */
    private void deleteCurrentImage() {
        if (!currentImageFileName.equals(originalImageFileName)) {
            SDCardHandler.deleteFile(currentImageFileName);
        }

        // this will show the add picture button again in case of editing receipt that had an image
        currentImageFileName = null;
        backupImageFileName = null;
    }

    /**
     * Fills a ValidationInfo in order: reference, project, currency, total, tax, expense code.
     * Each failure shows a toast and returns early with isValid still false, so later fields keep
     * their defaults.
     */
    private ValidationInfo validateInput() {
        ValidationInfo info = new ValidationInfo();
        info.reference = txtReference.getText().toString();

        // Project data is kept only on periodic reports, and only when projects are used.
        // Otherwise the receipt is saved with no project.
        if (currentTrip.getTripType() == TripType.PERIODIC_REPORT && config.getProjectHandling() != Configuration.PROJECT_NOT_USED) {
            info.projectId = latestProjectId;
            info.subProjectId = latestSubProjectId;
            info.projectActivity = latestProjectActivity;
        }
        else {
            info.projectId = null;
            info.subProjectId = null;
            info.projectActivity = null;
        }

        // Only mandatory project handling makes a complete and existing project, sub project and
        // activity mandatory. A dummy lookup result counts as missing.
        if (currentTrip.getTripType() == TripType.PERIODIC_REPORT && config.getProjectHandling() == Configuration.PROJECT_MANDATORY) {
            // check if project and activity is valid
            if (TextUtils.isEmpty(info.projectId) || TextUtils.isEmpty(info.subProjectId) || TextUtils.isEmpty(info.projectActivity)) {
                Toast.makeText(this, R.string.receipt_report_activity_invalid_project, Toast.LENGTH_LONG).show();
                return info;
            }
            else {
                Project proj = Project.get(this, info.projectId, info.subProjectId);
                ProjectActivity act = ProjectActivity.getByShortName(this, info.projectActivity);
                if (proj.isDummy() || act.isDummy()) {
                    Toast.makeText(this, R.string.receipt_report_activity_invalid_project, Toast.LENGTH_LONG).show();
                    return info;
                }
            }
        }

        // If no currency row with a positive id is selected, code, decimals and rate keep their
        // defaults of null, 0 and 0.0.
        if (currentTrip.getTripType() == TripType.INTERNATIONAL || currentTrip.getTripType() == TripType.PERIODIC_REPORT) {
            long currencyId = cmbCurrency.getSelectedItemId();
            if (currencyId > 0) {
                Currency c = Currency.getByRowId(this, currencyId);
                info.currencyCode = c.getCurrencyCode();
                info.currencyDecimals = (int)c.getRounding();
                // Example: a rate of 2.0 with a conversion factor of 100 gives (1 / 2.0) * 100 =
                // 50 when inverted and 2.0 / 100 = 0.02 otherwise; an inverted zero rate stays 0
                // instead of being divided.
                if (c.isInverted()) {
                        if (c.getRate() == 0.0)
                                info.currencyRate = 0.0;
                        else
                        	info.currencyRate = (1.0 / c.getRate()) * c.getConversionFactor();
                } else {
                        info.currencyRate = c.getRate() / c.getConversionFactor();
                }
            }
        }
        else {
            info.currencyCode = null;
            // Other trip types get no currency code, the default decimal count and a rate of 1.0.
            info.currencyDecimals = UtilsTripTracker.getDefaultCurrencyDecimals(this);
            info.currencyRate = 1.0;
        }

        // Both amounts are parsed with the chosen currency's decimal count.
        FixedDecimalFormat f = new FixedDecimalFormat(info.currencyDecimals);

        // parse total cost
        info.totalCost = 0;
        try {
            String amount = txtTotalCost.getText().toString();
            if (!TextUtils.isEmpty(amount)) {
                info.totalCost = f.parse(amount);
            }
        }
        catch (ParseException e) {
            Toast.makeText(this, getString(R.string.receipt_report_activity_invalid_total_amount), Toast.LENGTH_LONG).show();
            return info;
        }

        // An empty field leaves the total at 0 and fails here, so a total is required; values
        // above Integer.MAX_VALUE are refused as well.
        if (info.totalCost <= 0 || info.totalCost > Integer.MAX_VALUE) {
            Toast.makeText(this, getString(R.string.receipt_report_activity_invalid_total_amount), Toast.LENGTH_LONG).show();
            return info;
        }
        
        // parse optional tax amount
        info.taxAmount = 0;
        try {
        	if (!TextUtils.isEmpty(txtTaxAmount.getText().toString())) {
        		info.taxAmount = f.parse(txtTaxAmount.getText().toString());
        	}
        	else {
        		// -1 marks tax as not entered; restoreState shows negative tax as an empty field.
        		info.taxAmount = -1;
        	}
        }
        catch (ParseException e) {
            Toast.makeText(this, getString(R.string.receipt_report_activity_invalid_tax_amount), Toast.LENGTH_LONG).show();
        	return info;
        }

        // make sure tax amount is not more than total amount
        if (info.taxAmount > info.totalCost) {
        	Toast.makeText(this, getString(R.string.receipt_report_activity_tax_amount_more_than_total), Toast.LENGTH_LONG).show();
        	return info;
        }

        // expense rule and code
        if (expenseCodes.moveToPosition(cmbExpenseCode.getSelectedItemPosition())) {
            info.expenseRule = expenseCodes.getString(expenseCodes.getColumnIndex("expense_rule"));
            info.expenseCode = expenseCodes.getString(expenseCodes.getColumnIndex("expense_code"));
            info.expenseCodeDesc = expenseCodes.getString(expenseCodes.getColumnIndex("description"));
        }

        info.isValid = true;
        return info;
    }

    /**
     * Updates the receipt being edited or creates a new one through the day, copying every
     * validated field and the current picture name.
     */
    private void saveReceipt(ValidationInfo info) {
        Receipt r = receipt != null ? receipt : currentDay.createReceipt();
        r.setDescription(info.reference);
        r.setCurrencyCode(info.currencyCode);
        r.setCurrencyDecimals(info.currencyDecimals);
        r.setCurrencyRate(info.currencyRate);
        r.setExpenseRule(info.expenseRule);
        r.setExpenseCode(info.expenseCode);
        r.setExpenseDesc(info.expenseCodeDesc);
        r.setTaxAmount(info.taxAmount);
        r.setTotalCost(info.totalCost);
        r.setPictureFile(currentImageFileName);
        r.setProjectId(info.projectId);
        r.setSubProjectId(info.subProjectId);
        r.setProjectActivity(info.projectActivity);

        // Receipt and day are written in one transaction; if save or commit throws, the finally
        // block rolls back so neither row changes, and the exception still propagates.
        Transaction tx = DbHelper.createTransaction(this);
        try {
            tx.begin();
            r.save(tx);
            currentDay.save(tx);
            tx.commit();

            // Defaults are stored only after a successful commit, and restoreState reads them for
            // the next new receipt; the null currency code of a trip without currency is stored
            // too.
            PropertyUtils.set(this, LATEST_EXPENSE_RULE, info.expenseRule);
            PropertyUtils.set(this, LATEST_EXPENSE_CODE, info.expenseCode);
            PropertyUtils.set(this, LATEST_CURRENCY_CODE, info.currencyCode);
        }
        finally {
            if (tx.isActive()) {
                tx.rollback();
            }
        }
    }

    /**
     * Deletes the original picture once the receipt refers to another file, that is, after a save
     * that replaced or removed it. For a new receipt restoreState leaves originalImageFileName
     * null, so nothing happens.
     */
    private void cleanup() {
        if (originalImageFileName != null && !originalImageFileName.equals(receipt.getPictureFile())) {
            SDCardHandler.deleteFile(originalImageFileName);
        }
    }

    //============================================================================================
    // Setup methods
    //============================================================================================

    private Trip getCurrentTrip() {
        // A missing extra reads as 0 and gives null.
        long tripId = getIntent().getLongExtra("trip_id", 0);
        return tripId > 0 ? Trip.getByRowId(this, tripId) : null;
    }

    private Day getCurrentDay() {
        Day d = null;
        long dayId = getIntent().getLongExtra("day_id", 0);
        if (dayId > 0) {
            d =  Day.get(this, dayId);
        }
        return d;
    }

    private Receipt getCurrentReceipt() {
        Receipt r = null;
        long receiptId = getIntent().getLongExtra("receipt_id", 0);
        if (receiptId > 0) {
            r =  Receipt.get(this, receiptId);
        }
        return r;
    }

    /**
     * Selects the row matching both the latest expense rule and code; with no match or no previous
     * values the first row is selected.
     */
    private void setExpenseCodeSpinner() {
        expenseCodes = ExpenseCode.getReceiptCodes(this);
        // startManagingCursor ties the cursor to the activity's lifecycle, which deactivates,
        // requeries and closes it.
        startManagingCursor(expenseCodes);

        // find code to select by default in case the user is adding a new receipt
        int initPos = 0;
        if (latestExpenseRule != null && latestExpenseCode != null && expenseCodes.moveToFirst()) {
            int colExpRule = expenseCodes.getColumnIndex("expense_rule");
            int colExpCode = expenseCodes.getColumnIndex("expense_code");
            do {
                if (latestExpenseRule.equals(expenseCodes.getString(colExpRule))
                        && latestExpenseCode.equals(expenseCodes.getString(colExpCode))) {
                    initPos = expenseCodes.getPosition();
                    break;
                }
            }
            while (expenseCodes.moveToNext());
            // The search moved the cursor, so it is put back on the first row before the adapter
            // receives it.
            expenseCodes.moveToFirst(); // restore cursor position
        }

        String[] fields = {"description"};
        int[] views = {android.R.id.text1};
        // The closed spinner shows the description column in the platform's one-line item; the
        // drop-down uses a multi-line layout.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, expenseCodes, fields, views);
        adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
        cmbExpenseCode.setAdapter(adapter);
        if (initPos >= 0) {
            cmbExpenseCode.setSelection(initPos);
        }
    }

    private void setCurrencySpinner() {
        // Only currencies of the trip's company are listed; the default is found as for expense
        // codes, but by currency_code alone.
        currencyCodes = Currency.getAllAsCursor(this, currentTrip.getCompany());
        startManagingCursor(currencyCodes);
        // find code to select by default in case the user is adding a new receipt
        int initPos = 0;
        if (latestCurrencyCode != null && currencyCodes.moveToFirst()) {
            int colCode = currencyCodes.getColumnIndex("currency_code");
            do {
                if (latestCurrencyCode.equals(currencyCodes.getString(colCode))) {
                    initPos = currencyCodes.getPosition();
                    break;
                }
            }
            while (currencyCodes.moveToNext());
            currencyCodes.moveToFirst(); // restore cursor position
        }

        String[] fields = {"currency_code"};
        int[] views = {android.R.id.text1};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, currencyCodes, fields, views);
        adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
        cmbCurrency.setAdapter(adapter);
        if (initPos >= 0) {
            cmbCurrency.setSelection(initPos);
        }
    }

    //============================================================================================
    // Inner classes
    //============================================================================================

    private static class ValidationInfo {
        /**
         * Result of validateInput; saveReceipt receives it only when isValid is true.
         */
        String reference;
        String currencyCode;
        int currencyDecimals;
        /**
         * Taken from the selected currency; 1.0 for trips without currency, 0.0 when no currency
         * is selected or an inverted rate is zero.
         */
        double currencyRate;
        String expenseRule;
        String expenseCode;
        String expenseCodeDesc;
        double totalCost;
        /**
         * -1 when the tax field was left empty.
         */
        double taxAmount;
        /**
         * Null unless the trip is a periodic report and projects are used.
         */
        String projectId;
        String subProjectId;
        String projectActivity;
        boolean isValid;
    }

}
