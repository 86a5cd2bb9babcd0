/*
 * Stand-in for the IntelliJ platform's com.intellij.patterns.PsiJavaPatterns (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.patterns;

import com.intellij.psi.PsiElement;

/** Builds patterns on Java PSI. */
public class PsiJavaPatterns {
  public static PsiJavaElementPattern.Capture<PsiElement> psiElement() {
    return new PsiJavaElementPattern.Capture<>(PsiElement.class, e -> true);
  }

  public static PsiMethodPattern psiMethod() {
    return new PsiMethodPattern(m -> true);
  }
}
