/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiCodeBlock (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A CodeBlock of a Java source. */
public interface PsiCodeBlock extends PsiElement {
  PsiStatement[] getStatements();
}
