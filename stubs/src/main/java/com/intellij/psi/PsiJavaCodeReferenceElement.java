/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiJavaCodeReferenceElement (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A JavaCodeReferenceElement of a Java source. */
public interface PsiJavaCodeReferenceElement extends PsiElement {
  String getQualifiedName();
  String getReferenceName();
}
