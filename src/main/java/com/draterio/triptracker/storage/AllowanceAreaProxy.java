/*
 * Binds ResourceProxy to AllowanceArea by passing it the context and a new, empty AllowanceArea.
 */
package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class AllowanceAreaProxy extends ResourceProxy<AllowanceArea> {
	public AllowanceAreaProxy(Context context) {
		super(context, new AllowanceArea());	
	}	
}
