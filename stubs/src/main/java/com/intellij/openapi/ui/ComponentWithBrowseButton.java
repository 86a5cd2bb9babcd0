/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.ui.ComponentWithBrowseButton (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A component with a "..." button beside it. */
public class ComponentWithBrowseButton<C extends JComponent> extends JPanel {
  private final C child;
  private final JButton button = new JButton("...");

  public ComponentWithBrowseButton(C child, ActionListener browse) {
    super(new BorderLayout());
    this.child = child;
    add(child, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
    if (browse != null) {
      button.addActionListener(browse);
    }
  }

  public C getChildComponent() {
    return child;
  }

  public JButton getButton() {
    return button;
  }

  public void addActionListener(ActionListener listener) {
    button.addActionListener(listener);
  }
}
