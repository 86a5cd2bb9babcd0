/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiTypeParameterList (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A TypeParameterList of a Java source. */
public interface PsiTypeParameterList extends PsiElement {
}
