/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.completion.CompletionResultSet (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import java.util.ArrayList;
import java.util.List;

/** The suggestions collected for one completion. */
public class CompletionResultSet {
  private final List<LookupElement> elements = new ArrayList<>();

  public void addElement(LookupElement element) {
    elements.add(element);
  }

  public List<LookupElement> getElements() {
    return elements;
  }
}
