/*
 * Stand-in for the IntelliJ platform's com.intellij.util.Consumer (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.util;

/** Takes a value. */
@FunctionalInterface
public interface Consumer<T> {
  void consume(T t);
}
