/*
 * Gson adapter for BigDecimal. Reading takes the token through nextString, so both a JSON number
 * and a numeric string such as "12.50" parse. A JSON null reads as null.
 */
package com.google.ifsjson.internal.bind;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

public final class BigDecimalTypeAdapter extends TypeAdapter<BigDecimal> {
    @Override public BigDecimal read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // The null token must be consumed, or the reader stays positioned on it.
            in.nextNull();
            return null;
        }
        try {
            return new BigDecimal(in.nextString());
        } catch (NumberFormatException e) {
            // Malformed text such as "1.2.3" surfaces as a JsonSyntaxException rather than a
            // NumberFormatException.
            throw new JsonSyntaxException(e);
        }
    }
    @Override public void write(JsonWriter out, BigDecimal value) throws IOException {
        // JsonWriter writes a null value as JSON null.
        out.value(value);
    }
}
