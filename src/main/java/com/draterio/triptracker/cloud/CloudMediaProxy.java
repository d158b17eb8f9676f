/*
 * Binds ResourceProxy to CloudMedia by passing it the context and a new, empty CloudMedia.
 */
package com.draterio.triptracker.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudMediaProxy extends ResourceProxy<CloudMedia> {
	public CloudMediaProxy(Context context) {
		super(context, new CloudMedia());	
	}	
}
