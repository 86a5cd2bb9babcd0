/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.Condition (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util;

/** A predicate. */
@FunctionalInterface
public interface Condition<T> {
  boolean value(T t);
}
