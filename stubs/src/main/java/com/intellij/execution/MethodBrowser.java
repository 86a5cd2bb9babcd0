/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.MethodBrowser (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution;

import com.intellij.execution.configuration.BrowseModuleValueActionListener;
import com.intellij.execution.ui.ConfigurationModuleSelector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.ui.EditorTextField;
import javax.swing.JComponent;

/** Chooses a method of the class the configuration names. */
public abstract class MethodBrowser<T extends JComponent> extends BrowseModuleValueActionListener<T> {
  private EditorTextField completionField;

  protected MethodBrowser(Project project) {
    super(project);
  }

  protected abstract String getClassName();

  protected abstract ConfigurationModuleSelector getModuleSelector();

  protected abstract Condition<PsiMethod> getFilter(PsiClass testClass);

  /** The field whose text completion offers the methods. */
  public void installCompletion(EditorTextField field) {
    this.completionField = field;
  }

  public EditorTextField getCompletionField() {
    return completionField;
  }
}
