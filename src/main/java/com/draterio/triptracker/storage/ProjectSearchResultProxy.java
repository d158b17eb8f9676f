/*
 * Gives a ResourceProxy, bound to the given context, a default-constructed ProjectSearchResult to
 * work with.
 */
package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class ProjectSearchResultProxy extends ResourceProxy<ProjectSearchResult> {

    public ProjectSearchResultProxy(Context context) {
        super(context, new ProjectSearchResult());
    }

}
