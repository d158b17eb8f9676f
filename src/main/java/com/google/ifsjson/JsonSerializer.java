/*
 * Custom conversion of a T into a JsonElement, using the context for nested values.
 */
package com.google.ifsjson;

import com.google.gson.JsonElement;
import java.lang.reflect.Type;

public interface JsonSerializer<T> {

	public JsonElement serialize(T src, Type typeOfSrc,
			JsonSerializationContext context);
}
