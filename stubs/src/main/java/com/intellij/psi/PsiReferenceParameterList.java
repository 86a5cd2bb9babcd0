/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiReferenceParameterList (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A ReferenceParameterList of a Java source. */
public interface PsiReferenceParameterList extends PsiElement {
}
