/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiJavaToken (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

/** A JavaToken of a Java source. */
public interface PsiJavaToken extends PsiElement {
  IElementType getTokenType();
}
