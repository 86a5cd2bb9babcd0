/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.RunConfigurationEditorFragment (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.execution.RunnerAndConfigurationSettings;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import javax.swing.JCheckBox;

/** A fragment that edits the run manager's record of a configuration. */
public class RunConfigurationEditorFragment<S, C extends javax.swing.JComponent> extends SettingsEditorFragment<S, C> {
  protected RunConfigurationEditorFragment(String id, String name, String group, C component, int priority) {
    super(id, name, group, component, priority, null, null, s -> true);
  }

  /** A check box for an option of the record. */
  public static <S> SettingsEditorFragment<S, JCheckBox> createSettingsTag(String id, String name, String group,
      Predicate<RunnerAndConfigurationSettings> getter, BiConsumer<RunnerAndConfigurationSettings, Boolean> setter,
      int menuPosition) {
    return new RunConfigurationEditorFragment<S, JCheckBox>(id, name, group, new JCheckBox(name), menuPosition) {
      /** Fills the check box from the record. */
      public void resetEditorFrom(RunnerAndConfigurationSettings settings) {
        component().setSelected(getter.test(settings));
      }

      /** Writes the check box to the record. */
      public void applyEditorTo(RunnerAndConfigurationSettings settings) {
        setter.accept(settings, component().isSelected());
      }
    };
  }
}
