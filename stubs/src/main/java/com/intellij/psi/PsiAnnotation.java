/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiAnnotation (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Annotation of a Java source. */
public interface PsiAnnotation extends PsiElement {
  String getQualifiedName();
}
