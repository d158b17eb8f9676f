/*
 * Abstract access point published through the static INSTANCE field, which is null until assigned.
 * getNextAdapter yields a TypeAdapter from a Gson, a factory and a type token.
 */
package com.google.ifsjson.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public abstract class GsonInternalAccess {
	public static GsonInternalAccess INSTANCE;

	public abstract <T> TypeAdapter<T> getNextAdapter(Gson gson,
			TypeAdapterFactory typeAdapterFactory, TypeToken<T> type);
}
