/*
 * Kinds of JSON token, from structural brackets and names to literals and document end.
 */
package com.google.ifsjson.stream;

public enum JsonToken {

    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
