package com.draterio.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class ContextlessErrorDisplayDialog extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// if launched from history (having Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
		// bring the application back into foreground
		Intent intent = getIntent();
		// A relaunch from recent history finishes this screen and restarts the activity stored in
		// the "Class" extra, which must be a parcelled Intent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

			// Finish this activity, it was relaunched from history
			finish();

			if (intent.hasExtra("Class")) {
				Intent it = new Intent((Intent) intent.getParcelableExtra("Class"));// launch the first caller
				// NEW_TASK is needed because the start goes through the application context rather
				// than an activity.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				getApplicationContext().startActivity(it);
			}
		}

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.error_layout);

		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		aBuilder.setMessage(intent.getStringExtra("Msg")).setTitle((intent.getStringExtra("Title"))).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int id) {

				ContextlessErrorDisplayDialog.this.finish();

			}
		});

		Dialog dialog = aBuilder.create();

		// Dismissing by back or outside touch closes the hosting activity too, so no empty screen
		// remains.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ContextlessErrorDisplayDialog.this.finish();
			}
		});

		// A relaunch from history has already finished this screen, so no dialog is shown on it.
		if (!isFinishing()) {
			dialog.show();
		}
	}

}
