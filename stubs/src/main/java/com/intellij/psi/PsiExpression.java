/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiExpression (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Expression of a Java source. */
public interface PsiExpression extends PsiElement {
}
