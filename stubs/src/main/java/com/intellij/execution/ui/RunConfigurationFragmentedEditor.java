/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.ui.RunConfigurationFragmentedEditor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.ui;

import com.intellij.execution.configuration.RunConfigurationExtensionsManager;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A run configuration editor made of fragments, one under the other. */
public abstract class RunConfigurationFragmentedEditor<S extends RunConfigurationBase<?>> extends SettingsEditor<S> {
  private final S configuration;
  private List<SettingsEditorFragment<S, ?>> fragments;

  protected RunConfigurationFragmentedEditor(S configuration, RunConfigurationExtensionsManager extensionsManager) {
    this.configuration = configuration;
  }

  protected abstract List<SettingsEditorFragment<S, ?>> createRunFragments();

  public Project getProject() {
    return configuration.getProject();
  }

  public List<SettingsEditorFragment<S, ?>> getFragments() {
    if (fragments == null) {
      fragments = createRunFragments();
    }
    return fragments;
  }

  @Override
  protected void resetEditorFrom(S s) {
    for (SettingsEditorFragment<S, ?> f : getFragments()) {
      f.resetFrom(s);
    }
  }

  @Override
  protected void applyEditorTo(S s) throws ConfigurationException {
    for (SettingsEditorFragment<S, ?> f : getFragments()) {
      f.applyTo(s);
    }
  }

  @Override
  protected JComponent createEditor() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (SettingsEditorFragment<S, ?> f : getFragments()) {
      panel.add(f.component());
    }
    return panel;
  }
}
