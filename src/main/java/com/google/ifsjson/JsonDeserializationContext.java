/*
 * Context handed to deserializers so they can convert nested JsonElements into values of a
 * requested type.
 */
package com.google.ifsjson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.lang.reflect.Type;

public interface JsonDeserializationContext {

	public <T> T deserialize(JsonElement json, Type typeOfT)
			throws JsonParseException;
}
