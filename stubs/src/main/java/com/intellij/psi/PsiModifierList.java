/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiModifierList (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A ModifierList of a Java source. */
public interface PsiModifierList extends PsiElement {
  boolean hasModifierProperty(String name);
  boolean hasExplicitModifier(String name);
  PsiAnnotation[] getAnnotations();
  PsiAnnotation findAnnotation(String qualifiedName);
}
