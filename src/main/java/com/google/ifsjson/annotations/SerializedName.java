/*
 * Runtime-retained field annotation whose required value gives the name used for that field in
 * JSON.
 */
package com.google.ifsjson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {

	String value();
}
