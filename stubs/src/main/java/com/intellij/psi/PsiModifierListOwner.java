/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiModifierListOwner (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A ModifierListOwner of a Java source. */
public interface PsiModifierListOwner extends PsiElement {
  PsiModifierList getModifierList();
  boolean hasModifierProperty(String name);
}
