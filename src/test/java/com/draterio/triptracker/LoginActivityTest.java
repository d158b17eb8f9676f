/*
 * Checks that a freshly built LoginActivity shows the log-in image button and an enabled try-me
 * button labelled with the login_try_me string.
 */
package com.draterio.triptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void showsLogInAndTryMeButtons() {
		// setup() takes the activity through create, start and resume, so its views exist as on
		// first display.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		ImageButton logIn = (ImageButton) activity.findViewById(R.id.log_in_image_button);
		Button tryMe = (Button) activity.findViewById(R.id.log_in_try_it_button);
		assertEquals(View.VISIBLE, logIn.getVisibility());
		assertTrue(tryMe.isEnabled());
		assertEquals(activity.getString(R.string.login_try_me), tryMe.getText().toString());
	}
}
