/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.ui.Messages (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.ui;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.UIManager;

/** Message boxes; without a screen the message is printed. */
public class Messages {
  public static final int OK = 0;

  public static Icon getInformationIcon() {
    return UIManager.getIcon("OptionPane.informationIcon");
  }

  public static Icon getErrorIcon() {
    return UIManager.getIcon("OptionPane.errorIcon");
  }

  public static void showInfoMessage(Component parent, String message, String title) {
    showMessageDialog(parent, message, title, getInformationIcon());
  }

  public static void showErrorDialog(Component parent, String message, String title) {
    showMessageDialog(parent, message, title, getErrorIcon());
  }

  public static int showMessageDialog(Component parent, String message, String title, Icon icon) {
    System.err.println("[message] " + title + ": " + message);
    if (!java.awt.GraphicsEnvironment.isHeadless()) {
      javax.swing.JOptionPane.showMessageDialog(parent, message, title, javax.swing.JOptionPane.INFORMATION_MESSAGE, icon);
    }
    return OK;
  }
}
