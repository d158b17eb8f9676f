/*
 * Static helpers that override an activity's pending transition, sliding a screen in from or out
 * to the right.
 */
package com.draterio.apputils;

import android.app.Activity;

public class ActivityTransition {
    public static void SlideInRight_DoNothing(Activity act) {

        act.overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
    }

    public static void DoNothing_SlideOutRight(Activity act) {

        act.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_right);
    }
}
