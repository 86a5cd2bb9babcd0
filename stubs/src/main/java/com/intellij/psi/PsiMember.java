/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiMember (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Member of a Java source. */
public interface PsiMember extends PsiModifierListOwner {
  PsiClass getContainingClass();
}
