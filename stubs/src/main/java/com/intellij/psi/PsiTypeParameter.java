/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiTypeParameter (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A TypeParameter of a Java source. */
public interface PsiTypeParameter extends PsiClass {
}
