/*
 * Gson adapter for BigInteger. Reading takes the token through nextString, so both a JSON number
 * and a numeric string such as "42" parse. A JSON null reads as null.
 */
package com.google.ifsjson.internal.bind;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigInteger;

public final class BigIntegerTypeAdapter extends TypeAdapter<BigInteger> {
    @Override public BigInteger read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // The null token must be consumed, or the reader stays positioned on it.
            in.nextNull();
            return null;
        }
        try {
            return new BigInteger(in.nextString());
        } catch (NumberFormatException e) {
            // A fractional or malformed value such as "12.5" surfaces as a JsonSyntaxException
            // rather than a NumberFormatException.
            throw new JsonSyntaxException(e);
        }
    }
    @Override public void write(JsonWriter out, BigInteger value) throws IOException {
        // JsonWriter writes a null value as JSON null.
        out.value(value);
    }
}
