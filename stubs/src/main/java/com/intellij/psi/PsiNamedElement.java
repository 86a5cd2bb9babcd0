/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiNamedElement (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A NamedElement of a Java source. */
public interface PsiNamedElement extends PsiElement {
  String getName();
}
