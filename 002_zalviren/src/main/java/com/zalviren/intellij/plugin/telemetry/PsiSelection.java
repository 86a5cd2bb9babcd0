package com.zalviren.intellij.plugin.telemetry;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * What a user selected for an action, as the kinds of the selected elements, for telemetry and for
 * choosing the scope of a run.
 */
public final class PsiSelection {

  /** The kind of one selected element. */
  public enum TelemetryTargetKind {
    METHOD,
    CLASS,
    /** A package, or a folder, which stands for its package. */
    PACKAGE,
    FILE,
    OTHER,
    /** Nothing was selected. */
    NONE;

    public static TelemetryTargetKind fromPsiElement(final PsiElement element) {
      if (element instanceof PsiMethod) {
        return METHOD;
      } else if (element instanceof PsiClass) {
        return CLASS;
      } else if (element instanceof PsiPackage || element instanceof PsiDirectory) {
        return PACKAGE;
      } else if (element instanceof PsiFile) {
        return FILE;
      }
      return OTHER;
    }
  }

  private final List<TelemetryTargetKind> kinds;

  public PsiSelection(final List<TelemetryTargetKind> kinds) {
    this.kinds = Collections.unmodifiableList(kinds);
  }

  /** The kinds of the selected elements, in selection order; NONE alone for an empty selection. */
  public Set<TelemetryTargetKind> getKinds() {
    if (kinds.isEmpty()) {
      return EnumSet.of(TelemetryTargetKind.NONE);
    }
    return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(kinds));
  }

  public List<TelemetryTargetKind> getElementKinds() {
    return kinds;
  }

  @Override
  public String toString() {
    return kinds.toString();
  }
}
