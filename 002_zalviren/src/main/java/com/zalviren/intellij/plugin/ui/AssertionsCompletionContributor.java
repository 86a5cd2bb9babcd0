/*
 * Offers a single smart-completion item, the text assert with type text void and tail text
 * (false), whenever smart completion runs inside a method annotated with org.junit.Test. The
 * constructor registers the provider for that pattern, and the platform calls addCompletions for
 * each matching request.
 */
package com.zalviren.intellij.plugin.ui;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import icons.CoverPluginIcons;

public class AssertionsCompletionContributor extends CompletionContributor {
  
  /**
   * inside matches an element at any depth within such a method, so the annotation and parameter
   * list match as well as statements in the body.
   */
  private static final PsiJavaElementPattern.Capture<PsiElement> testMethodPattern = PsiJavaPatterns.psiElement().inside(
    PsiJavaPatterns.psiMethod().withAnnotation("org.junit.Test"));

  public AssertionsCompletionContributor() {
    // Only SMART completion is extended, so basic completion at the same place offers nothing from
    // this contributor.
    extend(CompletionType.SMART, testMethodPattern, new AssertCompletionProvider());
  }
  
  static final class AssertCompletionProvider extends CompletionProvider<CompletionParameters> {
    private AssertCompletionProvider() {}

    @Override
    protected void addCompletions(CompletionParameters completionParameters,
                                  ProcessingContext processingContext,
                                  CompletionResultSet completionResultSet) {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      completionResultSet.addElement(
        LookupElementBuilder.create("assert")
          .withTypeText("void")
          .withTailText("(false)")
          .withIcon(CoverPluginIcons.DIFFBLUE_ICON)
      );
    }
  }
}
