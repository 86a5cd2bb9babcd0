/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiEmptyStatement (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A EmptyStatement of a Java source. */
public interface PsiEmptyStatement extends PsiStatement {
}
