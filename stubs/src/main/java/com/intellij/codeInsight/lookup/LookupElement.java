/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.lookup.LookupElement (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.lookup;

/** A suggestion shown in the completion list. */
public abstract class LookupElement {
  public abstract String getLookupString();
}
