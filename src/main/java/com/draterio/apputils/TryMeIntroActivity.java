package com.draterio.apputils;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * This activity is the informative part of the trial version functionality of this application. User is introduced to 
 * the trial version offerings. If confirmed OK, the activity return RESULT_CODE OK. If the trial version is not
 * accepted, simply shortcut close this window.
 */
public class TryMeIntroActivity extends IFSActivity implements View.OnClickListener {
	/** The tag used for logging and IDs. */
	private static final String TAG = TryMeIntroActivity.class.getSimpleName();
	/** Used to identify the calling activity. */
	public static final int REQUEST_CODE = Math.abs(TAG.hashCode());
	
	/** Button to close this window with OK. */
	private Button btnOk;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trial_agreement_layout);
		
		btnOk = (Button)findViewById(R.id.trial_agreement_btn_ok);
		btnOk.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			// Only the OK button sets a result. Leaving the screen any other way yields the
			// default RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
		}
	}
}
