/*
 * List screens run, on every resume, the same account-change check that IFSActivity runs.
 */
package com.draterio.apputils;

import android.app.ListActivity;

/**
 * List counterpart of {@link IFSActivity}.
 */
public class IFSListActivity extends ListActivity {

	@Override
	protected void onResume() {
		super.onResume();
		Utils.checkIfAccountChanged(getApplication(), this, this);
	}
}
