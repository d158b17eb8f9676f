/*
 * Hands ResourceProxy the context and an empty Project from the package-private constructor.
 */
package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class ProjectProxy extends ResourceProxy<Project> {
	public ProjectProxy(Context context) {
		super(context, new Project());
	}
}
