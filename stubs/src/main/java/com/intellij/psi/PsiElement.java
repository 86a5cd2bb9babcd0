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
  /** No sibling, unless the element has a place among others in a source file. */
  default PsiElement getNextSibling() { return null; }
  default PsiElement getPrevSibling() { return null; }
  /** No text of its own (a package, a directory, a list around other elements). */
  default String getText() { return null; }
  int getTextOffset();
  default TextRange getTextRange() { return null; }
  /** The host opens Java sources only. */
  default Language getLanguage() { return com.intellij.lang.java.JavaLanguage.INSTANCE; }
  boolean isValid();
  PsiManager getManager();
  default PsiElement getNavigationElement() { return this; }
  default void delete() { throw new UnsupportedOperationException("the host edits no PSI"); }
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];
}
