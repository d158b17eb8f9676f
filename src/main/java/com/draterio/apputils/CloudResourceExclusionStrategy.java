/*
 * Tells Gson which fields to leave out: static and final fields in every case, fields marked
 * CloudResourceExcludeClassMember in both directions, and fields marked
 * CloudResourceExcludeClassMemberOnSend only when isSend is set.
 */
package com.draterio.apputils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Modifier;

/**
 * Class used by Gson parsers to exclude certain members of a class
 */
public class CloudResourceExclusionStrategy implements ExclusionStrategy {
	boolean isSend;

	public CloudResourceExclusionStrategy(boolean isSend) {
		this.isSend = isSend;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		// No class is skipped as a whole; exclusion is decided per field.
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {

		// Every branch below reassigns this value.
		boolean exclude = true;

		if (f.hasModifier(Modifier.STATIC) || f.hasModifier(Modifier.FINAL))
			exclude = true;
		else {
			if (isSend) {
				if ((f.getAnnotation(CloudResourceExcludeClassMember.class) != null) || (f.getAnnotation(CloudResourceExcludeClassMemberOnSend.class) != null))
					exclude = true;
				else
					exclude = false;
			} else {
				if (f.getAnnotation(CloudResourceExcludeClassMember.class) != null)
					exclude = true;
				else
					exclude = false;
			}
		}

		return exclude;
	}
}
