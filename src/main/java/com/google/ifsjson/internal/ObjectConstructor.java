/*
 * Supplies new instances of T through a no-argument construct call.
 */
package com.google.ifsjson.internal;

public interface ObjectConstructor<T> {

	public T construct();
}
