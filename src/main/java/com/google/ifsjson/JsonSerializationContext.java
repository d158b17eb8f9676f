/*
 * Context given to serializers for turning nested objects into JsonElements, with or without an
 * explicit type.
 */
package com.google.ifsjson;

import com.google.gson.JsonElement;
import java.lang.reflect.Type;

public interface JsonSerializationContext {

	public JsonElement serialize(Object src);

	public JsonElement serialize(Object src, Type typeOfSrc);
}
