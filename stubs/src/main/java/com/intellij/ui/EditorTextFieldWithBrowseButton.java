/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.EditorTextFieldWithBrowseButton (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.psi.JavaCodeFragment;

/** A one-line editor with a browse button. */
public class EditorTextFieldWithBrowseButton extends ComponentWithBrowseButton<EditorTextField> implements TextAccessor {
  public EditorTextFieldWithBrowseButton(Project project, boolean isClassAccepted) {
    super(new EditorTextField(), null);
  }

  public EditorTextFieldWithBrowseButton(Project project, boolean isClassAccepted,
      JavaCodeFragment.VisibilityChecker visibilityChecker, FileType fileType) {
    this(project, isClassAccepted);
  }

  @Override
  public String getText() {
    return getChildComponent().getText();
  }

  @Override
  public void setText(String text) {
    getChildComponent().setText(text);
  }
}
