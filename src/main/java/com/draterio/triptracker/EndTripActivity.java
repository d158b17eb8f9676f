package com.draterio.triptracker;

import com.draterio.apputils.IFSActivity;

public final class EndTripActivity extends IFSActivity {
}
