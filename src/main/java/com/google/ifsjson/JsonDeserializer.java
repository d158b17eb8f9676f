/*
 * Custom conversion from a parsed JsonElement to T. The context argument handles nested elements.
 */
package com.google.ifsjson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.lang.reflect.Type;

public interface JsonDeserializer<T> {

	public T deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException;
}
