package com.zalviren.intellij.plugin.actions;

import com.intellij.openapi.ui.DialogWrapper;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;

/**
 * A dialog button that closes its dialog with the given exit code.
 */
class DialogWrapperExitAction extends AbstractAction {

  private final DialogWrapper dialog;
  private final int exitCode;

  DialogWrapperExitAction(final DialogWrapper dialog, final String name, final int exitCode) {
    super(name);
    this.dialog = dialog;
    this.exitCode = exitCode;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    dialog.close(exitCode);
  }
}
