/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiIdentifier (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Identifier of a Java source. */
public interface PsiIdentifier extends PsiJavaToken {
}
