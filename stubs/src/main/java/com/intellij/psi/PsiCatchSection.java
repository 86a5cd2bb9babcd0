/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiCatchSection (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A CatchSection of a Java source. */
public interface PsiCatchSection extends PsiElement {
}
