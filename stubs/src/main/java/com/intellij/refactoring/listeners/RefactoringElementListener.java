/*
 * Stand-in for the IntelliJ platform's com.intellij.refactoring.listeners.RefactoringElementListener (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

/** Told when an element was renamed or moved. */
public interface RefactoringElementListener {
  void elementMoved(PsiElement newElement);

  void elementRenamed(PsiElement newElement);
}
