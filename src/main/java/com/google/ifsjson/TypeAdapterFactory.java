/*
 * Returns a Gson TypeAdapter for the given type token, receiving the owning Gson instance.
 */
package com.google.ifsjson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {

	<T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
