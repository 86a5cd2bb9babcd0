/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiReferenceList (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A ReferenceList of a Java source. */
public interface PsiReferenceList extends PsiElement {
}
