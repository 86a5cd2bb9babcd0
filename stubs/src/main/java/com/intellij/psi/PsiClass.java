/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiClass (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A Class of a Java source. */
public interface PsiClass extends PsiJvmMember, PsiNamedElement {
  String getQualifiedName();
  PsiMethod[] getMethods();
  PsiMethod[] getConstructors();
  PsiClass[] getInnerClasses();
  boolean isInterface();
  boolean isEnum();
  boolean isAnnotationType();
  PsiMethod[] findMethodsByName(String name, boolean checkBases);
}
