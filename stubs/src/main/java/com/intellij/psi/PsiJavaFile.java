/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiJavaFile (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A JavaFile of a Java source. */
public interface PsiJavaFile extends PsiClassOwner {
}
