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

  /** The methods of this class; the stand-in resolves no superclasses, so it gives those this class declares. */
  default PsiMethod[] getAllMethods() {
    return getMethods();
  }

  /** The inner classes of this class; the stand-in resolves no superclasses, so it gives those this class declares. */
  default PsiClass[] getAllInnerClasses() {
    return getInnerClasses();
  }
  boolean isInterface();
  boolean isEnum();
  boolean isAnnotationType();
  PsiMethod[] findMethodsByName(String name, boolean checkBases);
}
