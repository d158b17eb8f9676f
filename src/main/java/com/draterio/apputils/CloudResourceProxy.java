package com.draterio.apputils;

import android.content.Context;

/**
 * Use this resource proxy when portions of the cloud connect data wants to be intercepted by custom code.
 */
public final class CloudResourceProxy extends ResourceProxy<CloudResource> {
	public CloudResourceProxy(Context context) {
		// Backed by a plain CloudResource instance.
		super(context, new CloudResource());
	}
}
