/*
 * Stand-in for the IntelliJ platform's com.intellij.patterns.PsiJavaElementPattern (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import java.util.function.Predicate;

/** A test on PSI elements, built up by conditions. */
public class PsiJavaElementPattern<T extends PsiElement> implements ElementPattern<T> {
  private final Class<T> type;
  private final Predicate<T> condition;

  PsiJavaElementPattern(Class<T> type, Predicate<T> condition) {
    this.type = type;
    this.condition = condition;
  }

  @Override
  public boolean accepts(Object o, ProcessingContext context) {
    return type.isInstance(o) && condition.test(type.cast(o));
  }

  /** A pattern on any PSI element. */
  public static class Capture<T extends PsiElement> extends PsiJavaElementPattern<T> {
    Capture(Class<T> type, Predicate<T> condition) {
      super(type, condition);
    }

    /** Also requires an enclosing element (the element itself not counted) that the pattern accepts. */
    public Capture<T> inside(ElementPattern<? extends PsiElement> pattern) {
      return new Capture<>(getType(), t -> accepts(t, new ProcessingContext()) && hasAncestor(t, pattern));
    }

    private static boolean hasAncestor(PsiElement e, ElementPattern<?> pattern) {
      for (PsiElement p = e.getParent(); p != null; p = p.getParent()) {
        if (pattern.accepts(p)) {
          return true;
        }
      }
      return false;
    }
  }

  Class<T> getType() {
    return type;
  }
}
