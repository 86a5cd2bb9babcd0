/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiPackage (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.psi.search.GlobalSearchScope;

/** A Package of a Java source. */
public interface PsiPackage extends PsiNamedElement {
  String getQualifiedName();
  PsiClass[] getClasses();
  PsiClass[] getClasses(GlobalSearchScope scope);
  PsiPackage[] getSubPackages();
  PsiPackage[] getSubPackages(GlobalSearchScope scope);
  PsiDirectory[] getDirectories();
}
