/*
 * Binds ResourceProxy to CloudAllowance by handing it the context and a new, empty CloudAllowance
 * instance.
 */
package com.draterio.triptracker.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudAllowanceProxy extends ResourceProxy<CloudAllowance> {
	public CloudAllowanceProxy(Context context) {
		super(context, new CloudAllowance());	
	}	
}
