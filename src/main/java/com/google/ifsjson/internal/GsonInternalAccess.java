package com.google.ifsjson.internal;

import com.google.ifsjson.Gson;
import com.google.ifsjson.TypeAdapter;
import com.google.ifsjson.TypeAdapterFactory;
import com.google.ifsjson.reflect.TypeToken;

/**
 * Holds the single implementation, which is assigned outside this class.
 */
public abstract class GsonInternalAccess {
	public static GsonInternalAccess INSTANCE;

	/**
	 * Finds the adapter that would be chosen if this factory were skipped.
	 */
	public abstract <T> TypeAdapter<T> getNextAdapter(Gson gson,
			TypeAdapterFactory typeAdapterFactory, TypeToken<T> type);
}
