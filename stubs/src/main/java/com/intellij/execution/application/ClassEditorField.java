/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.application.ClassEditorField (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.application;

import com.intellij.execution.configuration.BrowseModuleValueActionListener;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.ui.EditorTextField;

/** A field for a class name. */
public class ClassEditorField extends EditorTextField {
  private final BrowseModuleValueActionListener<?> browser;

  private ClassEditorField(BrowseModuleValueActionListener<?> browser) {
    this.browser = browser;
  }

  public static ClassEditorField createClassField(Project project, Computable<Module> moduleSelector,
      JavaCodeFragment.VisibilityChecker visibilityChecker, BrowseModuleValueActionListener<?> browser) {
    return new ClassEditorField(browser);
  }

  public BrowseModuleValueActionListener<?> getBrowser() {
    return browser;
  }
}
