/*
 * Gives ResourceProxy the context and an empty ProjectActivity built with the package-private
 * constructor.
 */
package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class ProjectActivityProxy extends ResourceProxy<ProjectActivity> {
	public ProjectActivityProxy(Context context) {
		super(context, new ProjectActivity());
	}
}
