/*
 * Runtime-retained field annotation whose two flags, both true by default, say whether the field
 * takes part in serialization and deserialization.
 */
package com.google.ifsjson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {

    boolean serialize() default true;

    boolean deserialize() default true;
}
