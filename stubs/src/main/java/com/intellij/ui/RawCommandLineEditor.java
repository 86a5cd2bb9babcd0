/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.RawCommandLineEditor (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import com.intellij.ui.components.fields.ExpandableTextField;
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** An editor of a command line. */
public class RawCommandLineEditor extends JPanel implements TextAccessor {
  private final ExpandableTextField field = new ExpandableTextField();

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(field, BorderLayout.CENTER);
  }

  public JTextField getTextField() {
    return field;
  }

  public ExpandableTextField getEditorField() {
    return field;
  }

  @Override
  public String getText() {
    return field.getText();
  }

  @Override
  public void setText(String text) {
    field.setText(text == null ? "" : text);
  }
}
