/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiStatement (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Statement of a Java source. */
public interface PsiStatement extends PsiElement {
}
