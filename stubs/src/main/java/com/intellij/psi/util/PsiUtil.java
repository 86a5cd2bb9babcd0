/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.util.PsiUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.util;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

/** Java PSI helpers. */
public final class PsiUtil {
  private PsiUtil() {
  }

  /** Whether the class is declared inside a method body (anonymous classes not counted). */
  public static boolean isLocalClass(PsiClass c) {
    if (c instanceof PsiAnonymousClass) {
      return false;
    }
    return c.getQualifiedName() == null;
  }

  public static boolean isLocalOrAnonymousClass(PsiClass c) {
    return c instanceof PsiAnonymousClass || isLocalClass(c);
  }

  public static boolean isAbstract(PsiMethod m) {
    return m.hasModifierProperty(PsiModifier.ABSTRACT);
  }
}
