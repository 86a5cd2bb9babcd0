/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiMethodCallExpression (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A MethodCallExpression of a Java source. */
public interface PsiMethodCallExpression extends PsiExpression {
  PsiExpressionList getArgumentList();

  /** The called method's name as written. */
  PsiJavaCodeReferenceElement getMethodExpression();
}
