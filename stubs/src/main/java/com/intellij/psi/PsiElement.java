/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiElement (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

/** A piece of a source file. */
public interface PsiElement {
  Project getProject();
  PsiFile getContainingFile();
  PsiElement getParent();
  PsiElement[] getChildren();
  PsiElement getFirstChild();
  PsiElement getNextSibling();
  PsiElement getPrevSibling();
  String getText();
  int getTextOffset();
  TextRange getTextRange();
  Language getLanguage();
  boolean isValid();
  PsiManager getManager();
  default PsiElement getNavigationElement() { return this; }
  default void delete() { throw new UnsupportedOperationException("the host edits no PSI"); }
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];
}
