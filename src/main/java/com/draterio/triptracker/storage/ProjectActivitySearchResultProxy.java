/*
 * Hands ResourceProxy the context and an empty ProjectActivitySearchResult made with its
 * package-private no-argument constructor.
 */
package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class ProjectActivitySearchResultProxy extends ResourceProxy<ProjectActivitySearchResult> {
	public ProjectActivitySearchResultProxy(Context context) {
		super(context, new ProjectActivitySearchResult());
	}
}
