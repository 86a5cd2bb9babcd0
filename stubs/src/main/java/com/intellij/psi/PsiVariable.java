/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiVariable (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Variable of a Java source. */
public interface PsiVariable extends PsiModifierListOwner, PsiNamedElement {
}
