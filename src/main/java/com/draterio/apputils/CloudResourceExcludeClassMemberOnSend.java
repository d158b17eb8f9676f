package com.draterio.apputils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation indicates that the targeted member should be excluded when sending a {@linkplain CloudResource} cloud resource to
 * Cloud
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CloudResourceExcludeClassMemberOnSend {

}
