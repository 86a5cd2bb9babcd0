/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.ConfigurationModuleSelector (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.application.options.ModulesCombo;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.Arrays;

/** The module chosen in a run configuration editor. */
public class ConfigurationModuleSelector {
  private final Project project;
  private final ModulesCombo combo;

  public ConfigurationModuleSelector(Project project, ModulesCombo combo) {
    this.project = project;
    this.combo = combo;
    if (combo.getItemCount() == 0) {
      combo.setModules(Arrays.asList(ModuleManager.getInstance(project).getModules()));
    }
  }

  public Project getProject() {
    return project;
  }

  public Module getModule() {
    return combo.getSelectedModule();
  }

  public String getModuleName() {
    Module m = getModule();
    return m == null ? "" : m.getName();
  }

  /** The class of the name in the chosen module (or the project). */
  public PsiClass findClass(String className) {
    Module m = getModule();
    GlobalSearchScope scope = m == null ? GlobalSearchScope.projectScope(project) : GlobalSearchScope.moduleScope(m);
    return JavaPsiFacade.getInstance(project).findClass(className, scope);
  }
}
