/*
 * Builds the Gson instances used for cloud data. Each one writes null fields, uses upper camel
 * case names, writes and reads Dates as "/Date(millis)/" strings and writes byte arrays through
 * TypeConverter. The factory chosen decides the exclusions: receive rules, send rules, or none.
 */
package com.draterio.apputils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GsonParser {
	/**
	 * Matches either "/Date(" or ")/", so replaceAll strips both ends: "/Date(1500)/" becomes
	 * "1500".
	 */
	private static final String DATE_REGEXP = "\\/Date\\(|\\)\\/";
	static private Pattern datePattern = Pattern.compile(DATE_REGEXP);

	public static Gson createGsonParser() {
		return createGsonParser(false);
	}
	
    /**
     * Receive-side parser with no exclusion strategy.
     */
    public static Gson createGsonParserAndParseAsItIs() {
        return createGsonParser(false, true);
    }
    
    public static Gson createGsonParser(boolean isSend) {
        return createGsonParser(isSend, false);
    }
    
	private static Gson createGsonParser(boolean isSend, boolean isAsItIs) {
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		// A field named source is written and read as the JSON key "Source".
		builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);

		builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
			public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonContext) {
				// A Date at 1500 ms after the epoch is written as "/Date(1500)/".
				return new JsonPrimitive("/Date(" + date.getTime() + ")/");
			}
		});

		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jsonContext) throws JsonParseException {
				final String rawJson = json.getAsJsonPrimitive().getAsString();

				Matcher matcher = datePattern.matcher(rawJson);
				String dateAsAString = matcher.replaceAll("");
				// Input with anything besides the wrapper and digits, such as a time-zone offset,
				// makes Long.parseLong throw NumberFormatException.
				return new Date(Long.parseLong(dateAsAString));
			}
		});

		// Only writing is customised for byte arrays; reading uses Gson's default handling.
		builder.registerTypeAdapter(byte[].class, new JsonSerializer<byte[]>() {
			public JsonElement serialize(byte[] binary, Type type, JsonSerializationContext jsonContext) {
				return new JsonPrimitive(TypeConverter.nativeBinaryToSerial(binary));
			}
		});

        // With no strategy registered, the exclusion annotations and the final-field rule of
        // CloudResourceExclusionStrategy do not apply.
        return isAsItIs ? builder.setExclusionStrategies().create() : builder.setExclusionStrategies(new CloudResourceExclusionStrategy(isSend)).create(); 
	}
}
