/*
 * Stand-in for the IntelliJ platform's com.intellij.patterns.PsiMethodPattern (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.patterns;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;

/** A test on methods. */
public class PsiMethodPattern extends PsiJavaElementPattern.Capture<PsiMethod> {
  PsiMethodPattern(java.util.function.Predicate<PsiMethod> condition) {
    super(PsiMethod.class, condition);
  }

  /** Also requires the annotation (qualified name, written qualified or simple). */
  public PsiMethodPattern withAnnotation(String qualifiedName) {
    return new PsiMethodPattern(m -> accepts(m) && hasAnnotation(m.getModifierList(), qualifiedName));
  }

  private static boolean hasAnnotation(PsiModifierList list, String name) {
    return list != null && list.findAnnotation(name) != null;
  }
}
