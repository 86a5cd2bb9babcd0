/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.configuration.BrowseModuleValueActionListener (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.ui.TextAccessor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JComponent;

/** The browse button's action: shows a chooser and puts the choice into the field. */
public abstract class BrowseModuleValueActionListener<T extends JComponent> implements ActionListener {
  private final Project project;
  private ComponentWithBrowseButton<T> field;

  protected BrowseModuleValueActionListener(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  public void setField(ComponentWithBrowseButton<T> field) {
    this.field = field;
    field.addActionListener(this);
  }

  public JComponent getField() {
    return field;
  }

  /** The chosen value, or null when the user chose nothing. */
  protected abstract String showDialog();

  @Override
  public void actionPerformed(ActionEvent e) {
    String value = showDialog();
    if (value != null && field instanceof TextAccessor) {
      ((TextAccessor) field).setText(value);
    }
  }
}
