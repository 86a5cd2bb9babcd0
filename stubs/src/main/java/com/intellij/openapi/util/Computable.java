/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.Computable (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util;

/** A computation returning a value. */
@FunctionalInterface
public interface Computable<T> {
  T compute();
}
