/*
 * Supplies a file-deleting listener for refactorings of a package, using the classes that
 * PsiPackage.getClasses returns, or of a single class. Any other element gets null and so has no
 * listener; the class list is fixed when the listener is created.
 */
package com.zalviren.intellij.plugin.listeners;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.RefactoringElementListenerProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class CleanClassesRefactoringListenerProvider
    implements RefactoringElementListenerProvider {

  @Override
  public RefactoringElementListener getListener(final PsiElement element) {
    final Collection<PsiClass> classes;
    if (element instanceof PsiPackage) {
      classes = Collections.unmodifiableCollection(
          Arrays.asList(((PsiPackage) element).getClasses()));
    } else if (element instanceof PsiClass) {
      classes = Collections.singleton((PsiClass) element);
    } else {
      return null;
    }

    return new ClassTestFileDeleter(classes);
  }
}
