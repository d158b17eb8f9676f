/*
 * Callback returning a new instance of T for the given reflected Type.
 */
package com.google.ifsjson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {

	public T createInstance(Type type);
}
