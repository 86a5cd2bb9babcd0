/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiWhiteSpace (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A WhiteSpace of a Java source. */
public interface PsiWhiteSpace extends PsiElement {
}
