/*
 * Stand-in for the IntelliJ platform's com.intellij.util.ProcessingContext (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util;

import java.util.HashMap;
import java.util.Map;

/** Values shared while matching and completing. */
public class ProcessingContext {
  private final Map<Object, Object> values = new HashMap<>();

  public Object get(Object key) {
    return values.get(key);
  }

  public void put(Object key, Object value) {
    values.put(key, value);
  }
}
