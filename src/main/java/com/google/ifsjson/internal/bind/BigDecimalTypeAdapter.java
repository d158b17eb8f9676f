package com.google.ifsjson.internal.bind;

import com.google.ifsjson.JsonSyntaxException;
import com.google.ifsjson.TypeAdapter;
import com.google.ifsjson.stream.JsonReader;
import com.google.ifsjson.stream.JsonToken;
import com.google.ifsjson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Reads the token as text so no precision is lost through a double.
 */
public final class BigDecimalTypeAdapter extends TypeAdapter<BigDecimal> {
    @Override public BigDecimal read(JsonReader in) throws IOException {
        // A JSON null is consumed and becomes a Java null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        try {
            return new BigDecimal(in.nextString());
        } catch (NumberFormatException e) {
            // Malformed numeric text surfaces as a syntax error rather than NumberFormatException.
            throw new JsonSyntaxException(e);
        }
    }
    @Override public void write(JsonWriter out, BigDecimal value) throws IOException {
        out.value(value);
    }
}
