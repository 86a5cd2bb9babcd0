/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiAnonymousClass (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A AnonymousClass of a Java source. */
public interface PsiAnonymousClass extends PsiClass {
}
