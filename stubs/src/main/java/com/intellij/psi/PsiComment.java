/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiComment (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Comment of a Java source. */
public interface PsiComment extends PsiElement {
}
