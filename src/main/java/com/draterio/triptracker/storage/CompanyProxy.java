/*
 * Binds ResourceProxy to Company by passing it the context and a new, empty Company.
 */
package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CompanyProxy extends ResourceProxy<Company> {
	public CompanyProxy(Context context) {
		super(context, new Company());	
	}	
}
