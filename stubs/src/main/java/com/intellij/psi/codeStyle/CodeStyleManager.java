/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.codeStyle.CodeStyleManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/** Formats code; this host leaves the layout as written. */
public class CodeStyleManager {
  private static final CodeStyleManager INSTANCE = new CodeStyleManager();

  public static CodeStyleManager getInstance(Project project) {
    return INSTANCE;
  }

  public PsiElement reformat(PsiElement element) {
    return element;
  }
}
