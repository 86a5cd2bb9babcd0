/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.JavaCodeFragment (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A piece of Java code typed into a field. */
public interface JavaCodeFragment {
  /** Decides which declarations the field's completion offers. */
  interface VisibilityChecker {
    /** Whether a declaration is offered. */
    enum Visibility {
      VISIBLE,
      NOT_VISIBLE,
      DEFAULT_VISIBILITY
    }

    Visibility isDeclarationVisible(PsiElement declaration, PsiElement place);

    VisibilityChecker EVERYTHING_VISIBLE = (declaration, place) -> Visibility.VISIBLE;
  }
}
