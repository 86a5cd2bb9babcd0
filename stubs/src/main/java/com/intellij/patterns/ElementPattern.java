/*
 * Stand-in for the IntelliJ platform's com.intellij.patterns.ElementPattern (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

/** A test on elements. */
public interface ElementPattern<T> {
  boolean accepts(Object o, ProcessingContext context);

  default boolean accepts(Object o) {
    return accepts(o, new ProcessingContext());
  }
}
