/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiTypeElement (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A TypeElement of a Java source. */
public interface PsiTypeElement extends PsiElement {
}
