package com.google.ifsjson;

import com.google.gson.FieldAttributes;

/**
 * Lets callers leave out chosen fields or whole classes. Returning true from either method skips
 * that item.
 */
public interface ExclusionStrategy {

  /**
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
