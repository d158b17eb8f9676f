package com.draterio.apputils;

import android.app.Activity;

/**
 * Base activity of the apps: on resume it leaves for {@link AccountChangedActivity} when the
 * account no longer owns the database.
 */
public class IFSActivity extends Activity {

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from another app checks the account too.
		super.onResume();
		Utils.checkIfAccountChanged(getApplication(), this, this);
	}
}
