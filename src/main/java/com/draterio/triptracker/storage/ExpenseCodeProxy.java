package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * Represents a proxy for managing ExpenseCode cloud resources.
 */
public final class ExpenseCodeProxy extends ResourceProxy<ExpenseCode> {

	/**
	 * Instantiates a new ExpenseCodeProxy - proxy for managing ExpenseCode resources.
	 * @param context the context used to access resources
	 */
	public ExpenseCodeProxy(final Context context) {
		// The ExpenseCode instance gives the proxy the table's create and upgrade steps.
		super(context, new ExpenseCode());
	}
}
