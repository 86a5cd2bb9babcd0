/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.util.ClassFilter (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

/** Which classes a class chooser offers. */
public interface ClassFilter {
  boolean isAccepted(PsiClass aClass);

  /** A class filter over a scope. */
  interface ClassFilterWithScope extends ClassFilter {
    GlobalSearchScope getScope();
  }
}
