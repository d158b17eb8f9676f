/*
 * Ties ResourceProxy to Currency by handing it a blank Currency along with the context.
 */
package com.draterio.triptracker.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CurrencyProxy extends ResourceProxy<Currency> {
	public CurrencyProxy(Context context) {
		super(context, new Currency());
	}
}
