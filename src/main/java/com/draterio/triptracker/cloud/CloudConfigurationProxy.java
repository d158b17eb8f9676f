/*
 * Binds ResourceProxy to CloudConfiguration by passing it the context and a new CloudConfiguration
 * with its default flag values.
 */
package com.draterio.triptracker.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudConfigurationProxy extends ResourceProxy<CloudConfiguration> {
	public CloudConfigurationProxy(Context context) {
		super(context, new CloudConfiguration());	
	}	
}
