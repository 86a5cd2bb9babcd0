/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiParameterList (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A ParameterList of a Java source. */
public interface PsiParameterList extends PsiElement {
  int getParametersCount();
}
