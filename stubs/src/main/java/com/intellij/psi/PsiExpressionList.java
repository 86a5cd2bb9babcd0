/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiExpressionList (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A ExpressionList of a Java source. */
public interface PsiExpressionList extends PsiElement {
  PsiExpression[] getExpressions();
}
