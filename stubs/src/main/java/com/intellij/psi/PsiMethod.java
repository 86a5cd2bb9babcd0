/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiMethod (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Method of a Java source. */
public interface PsiMethod extends PsiJvmMember, PsiNamedElement {
  PsiCodeBlock getBody();
  PsiParameterList getParameterList();
  boolean isConstructor();
  PsiIdentifier getNameIdentifier();
}
