/*
 * Stand-in for the IntelliJ platform's com.intellij.util.xmlb.Converter (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util.xmlb;

/** Turns a stored value into text and back. */
public abstract class Converter<T> {
  public abstract T fromString(String value);

  public abstract String toString(T value);
}
