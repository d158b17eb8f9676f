/*
 * Fills the about screen with the application's name and its version, formatted through the
 * about_version string resource.
 */
package com.draterio.apputils;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends IFSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Throws ClassCastException unless the running Application is an IFSApplication.
		IFSApplication app = (IFSApplication) getApplication();
		((TextView) findViewById(R.id.about_name)).setText(app.getAppName());
		((TextView) findViewById(R.id.about_version)).setText(String.format(getString(R.string.about_version), app.getAppVersion()));
	}
}
