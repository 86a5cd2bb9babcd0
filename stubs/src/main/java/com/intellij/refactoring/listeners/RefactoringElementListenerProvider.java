/*
 * Stand-in for the IntelliJ platform's com.intellij.refactoring.listeners.RefactoringElementListenerProvider (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

/** Gives a listener for an element about to be renamed or moved. */
public interface RefactoringElementListenerProvider {
  RefactoringElementListener getListener(PsiElement element);
}
