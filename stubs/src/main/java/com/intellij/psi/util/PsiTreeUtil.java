/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.util.PsiTreeUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Walks the PSI tree. */
public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  /** The nearest enclosing element of the class (the element itself not counted), or null. */
  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> type) {
    if (element == null) {
      return null;
    }
    for (PsiElement p = element.getParent(); p != null; p = p.getParent()) {
      if (type.isInstance(p)) {
        return type.cast(p);
      }
    }
    return null;
  }

  /** Every element below this one that is of the class. */
  public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<T> type) {
    List<T> result = new ArrayList<>();
    if (element != null) {
      collect(element, type, result);
    }
    return result;
  }

  private static <T extends PsiElement> void collect(PsiElement e, Class<T> type, List<T> result) {
    for (PsiElement c : e.getChildren()) {
      if (type.isInstance(c)) {
        result.add(type.cast(c));
      }
      collect(c, type, result);
    }
  }
}
