/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.util.ClassUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

/** Class name helpers. */
public final class ClassUtil {
  private ClassUtil() {
  }

  /** The binary name: nested classes joined with '$'. */
  public static String getJVMClassName(PsiClass c) {
    PsiClass outer = c.getContainingClass();
    if (outer == null) {
      return c.getQualifiedName();
    }
    String o = getJVMClassName(outer);
    return o == null || c.getName() == null ? null : o + "$" + c.getName();
  }

  /** The class of a binary name ('$' for nested classes) in the project. */
  public static PsiClass findPsiClass(PsiManager manager, String name) {
    return com.intellij.psi.JavaPsiFacade.getInstance(manager.getProject())
        .findClass(name.replace('$', '.'), GlobalSearchScope.projectScope(manager.getProject()));
  }

  /** The package part of a qualified class name ("a.b.C" gives "a.b"), or "" for none. */
  public static String extractPackageName(String fqName) {
    return fqName.substring(0, Math.max(0, fqName.lastIndexOf('.')));
  }

  /** The simple part of a qualified class name ("a.b.C" gives "C"). */
  public static String extractClassName(String fqName) {
    return fqName.substring(fqName.lastIndexOf('.') + 1);
  }
}
