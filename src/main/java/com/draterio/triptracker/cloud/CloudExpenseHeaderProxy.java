/*
 * Binds ResourceProxy to CloudExpenseHeader by passing it the context and a new, empty
 * CloudExpenseHeader instance.
 */
package com.draterio.triptracker.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudExpenseHeaderProxy extends ResourceProxy<CloudExpenseHeader> {
	public CloudExpenseHeaderProxy(Context context) {
		super(context, new CloudExpenseHeader());	
	}	
}
