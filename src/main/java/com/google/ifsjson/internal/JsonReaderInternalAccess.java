/*
 * Abstract access point published through the static INSTANCE field, null until assigned, exposing
 * promoteNameToValue on a JsonReader.
 */
package com.google.ifsjson.internal;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {

	public static JsonReaderInternalAccess INSTANCE;

	public abstract void promoteNameToValue(JsonReader reader)
			throws IOException;
}
