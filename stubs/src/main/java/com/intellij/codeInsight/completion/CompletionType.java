/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.completion.CompletionType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.completion;

/** The kind of completion a user asked for. */
public enum CompletionType {
  BASIC,
  SMART,
  CLASS_NAME
}
