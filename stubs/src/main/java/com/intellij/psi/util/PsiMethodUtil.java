/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.util.PsiMethodUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.util;

import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

/** Method helpers. */
public final class PsiMethodUtil {
  private PsiMethodUtil() {
  }

  /** public static void main with one parameter. */
  public static boolean isMainMethod(PsiMethod method) {
    return method != null && "main".equals(method.getName()) && method.hasModifierProperty(PsiModifier.PUBLIC)
        && method.hasModifierProperty(PsiModifier.STATIC) && method.getParameterList().getParametersCount() == 1
        && method.getText().matches("(?s).*\\bvoid\\s+main\\s*\\(.*");
  }
}
