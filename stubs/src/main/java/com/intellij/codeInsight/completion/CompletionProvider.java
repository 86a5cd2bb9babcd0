/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.completion.CompletionProvider (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.completion;

import com.intellij.util.ProcessingContext;

/** Adds suggestions when its pattern matches. */
public abstract class CompletionProvider<V extends CompletionParameters> {
  protected abstract void addCompletions(V parameters, ProcessingContext context, CompletionResultSet result);

  /** The host calls the provider. */
  public final void addCompletionVariants(V parameters, ProcessingContext context, CompletionResultSet result) {
    addCompletions(parameters, context, result);
  }
}
