/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiJvmMember (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A JvmMember of a Java source. */
public interface PsiJvmMember extends PsiMember {
}
