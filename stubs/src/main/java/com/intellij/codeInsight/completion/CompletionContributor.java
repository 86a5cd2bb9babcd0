/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.completion.CompletionContributor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.util.ProcessingContext;
import java.util.ArrayList;
import java.util.List;

/** Contributes suggestions to completion (registered in plugin.xml). */
public abstract class CompletionContributor {
  private final List<Object[]> providers = new ArrayList<>();

  protected final void extend(CompletionType type, ElementPattern<? extends com.intellij.psi.PsiElement> place,
      CompletionProvider<CompletionParameters> provider) {
    providers.add(new Object[] {type, place, provider});
  }

  /** Runs the providers whose completion type and pattern match the position. */
  @SuppressWarnings("unchecked")
  public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
    for (Object[] p : providers) {
      ProcessingContext context = new ProcessingContext();
      if (p[0] == parameters.getCompletionType() && ((ElementPattern<?>) p[1]).accepts(parameters.getPosition(), context)) {
        ((CompletionProvider<CompletionParameters>) p[2]).addCompletionVariants(parameters, context, result);
      }
    }
  }
}
