/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiAnnotationParameterList (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A AnnotationParameterList of a Java source. */
public interface PsiAnnotationParameterList extends PsiElement {
}
