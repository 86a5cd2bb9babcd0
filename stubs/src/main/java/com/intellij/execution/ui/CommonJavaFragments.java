/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.CommonJavaFragments (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.application.options.ModulesCombo;
import com.intellij.execution.configurations.ModuleBasedConfiguration;

/** Fragments that Java run configurations share. */
public final class CommonJavaFragments {
  private CommonJavaFragments() {
  }

  /** The module whose class path the run uses. */
  public static <S extends ModuleBasedConfiguration<?, ?>> SettingsEditorFragment<S, ModulesCombo> moduleClasspath() {
    ModulesCombo combo = new ModulesCombo();
    return new SettingsEditorFragment<>("module.classpath", "Use classpath of module", null, combo, 10,
        (s, c) -> {
          c.setModules(s.getValidModules());
          c.setSelectedModule(s.getConfigurationModule().getModule());
        },
        (s, c) -> s.setModule(c.getSelectedModule()),
        s -> true);
  }
}
