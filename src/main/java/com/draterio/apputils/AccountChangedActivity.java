/*
 * Confirms an account change with one button: a tap disables the button and finishes the activity.
 * Every time the activity pauses, whether from that tap or any other exit, onPause recreates the
 * local database. It then tells the application about the change.
 */
package com.draterio.apputils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.draterio.apputils.db.DbHelper;

public class AccountChangedActivity extends Activity implements View.OnClickListener {
    private static final String TAG = AccountChangedActivity.class.getSimpleName();

    private Button mWipeDbButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_changed_activity);

        mWipeDbButton = (Button) findViewById(R.id.wipe_db_button);
        mWipeDbButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Disabling first means a second tap while finishing fires no further onClick.
        mWipeDbButton.setEnabled(false);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving this activity always wipes the local database.
        DbHelper.recreateDatabase(this);

        // Notify the application that the account has changed.
        Application app = getApplication();
        // Applications that are not an IFSApplication get only the database wipe, with no
        // callback.
        if (app instanceof IFSApplication) {
            ((IFSApplication) app).onAccountChanged();
        }
    }
}
