/*
 * Edits a sub-project's local name: the field is prefilled from the "local_name" extra, and Save
 * returns the text with the unchanged project ids as RESULT_OK, while Cancel returns
 * RESULT_CANCELED. The soft keyboard is forced up on resume when the hardware keyboard is hidden,
 * and it is hidden in onPause and before finishing.
 */
package com.draterio.triptracker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.draterio.apputils.IFSActivity;

public final class SetSubProjectLocalNameActivity extends IFSActivity implements View.OnClickListener {

	private static final String TAG = SetSubProjectLocalNameActivity.class.getSimpleName();
	
	private EditText 			editLocalName;
	private Button 				btnSave;
	private Button				btnCancel;

	private String 				projectId;
	private String 				subProjectId;

	private InputMethodManager	imm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_sub_project_local_name_layout);
		
		editLocalName = (EditText)findViewById(R.id.set_sub_project_local_name_text);
		btnSave = (Button)findViewById(R.id.set_sub_project_local_name_save_button);
		btnCancel = (Button)findViewById(R.id.set_sub_project_local_name_cancel_button);
		
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		Intent i = getIntent();
		editLocalName.setText(i.getStringExtra("local_name"));
		// The ids are only passed through, so the caller knows which sub-project the returned name
		// belongs to.
		projectId = i.getStringExtra("project_id");
		subProjectId = i.getStringExtra("sub_project_id");
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// show the soft keyboard when the hardware keyboard is hidden
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(editLocalName);
		
		Configuration config = getResources().getConfiguration();
		if(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			// SHOW_FORCED keeps the soft keyboard up until it is hidden explicitly, which onPause
			// and onClick do, so each resume toggles it from hidden to shown.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	protected void onPause() {
		imm.hideSoftInputFromWindow(editLocalName.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Hidden before finishing, so the keyboard forced up in onResume does not outlive the
		// screen.
		imm.hideSoftInputFromWindow(editLocalName.getWindowToken(), 0);
		if (v == btnCancel) {
			setResult(RESULT_CANCELED);
		} else if (v == btnSave) {
			Intent i = new Intent();
			// The text is returned as typed: not trimmed, and possibly empty.
			i.putExtra("local_name", editLocalName.getText().toString());
			i.putExtra("project_id", projectId);
			i.putExtra("sub_project_id", subProjectId);
			setResult(RESULT_OK, i);
		}
		
		finish();
	}
}
