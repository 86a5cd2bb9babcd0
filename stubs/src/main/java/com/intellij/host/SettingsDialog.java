/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the settings
 * dialog around one settings page. OK applies the page and stores the settings; a page that
 * refuses its input keeps the dialog open with the reason shown. Without a screen the page is
 * printed.
 */
package com.intellij.host;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/** A settings dialog. */
public class SettingsDialog {
  private static volatile SettingsDialog last;
  private final Configurable page;
  private final HostApplication app;
  private JComponent component;
  private String error;

  public SettingsDialog(Configurable page, HostApplication app) {
    this.page = page;
    this.app = app;
  }

  /** The dialog opened last (a headless host keeps it open for whoever drives it). */
  public static SettingsDialog last() {
    return last;
  }

  public Configurable getPage() {
    return page;
  }

  public JComponent getComponent() {
    return component;
  }

  /** The reason the page gave for refusing its input at the last OK, or null. */
  public String getError() {
    return error;
  }

  /**
   * Creates the page's component and fills it from the settings; shows it when there is a screen,
   * else prints it.
   */
  public void show() {
    component = page.createComponent();
    page.reset();
    last = this;
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println("[dialog] settings: " + page.getDisplayName());
      print(component, "  ");
      return;
    }
    JDialog dialog = new JDialog((java.awt.Frame) null, page.getDisplayName(), true);
    JLabel errorLabel = new JLabel(" ");
    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    ok.addActionListener(e -> {
      if (ok()) {
        dialog.dispose();
      } else {
        errorLabel.setText(error);
      }
    });
    cancel.addActionListener(e -> {
      cancel();
      dialog.dispose();
    });
    JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    south.add(errorLabel);
    south.add(ok);
    south.add(cancel);
    dialog.getContentPane().add(component, BorderLayout.CENTER);
    dialog.getContentPane().add(south, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  /** Applies the page when it was changed and stores the settings; false when the page refused. */
  public boolean ok() {
    try {
      if (page.isModified()) {
        page.apply();
      }
      app.saveSettings();
      page.disposeUIResources();
      error = null;
      return true;
    } catch (ConfigurationException e) {
      error = e.getMessage();
      return false;
    }
  }

  /** Prints the titles, tabs, texts, fields and boxes under the component with their values. */
  private static void print(Component c, String indent) {
    if (!c.isVisible() && !(c.getParent() instanceof JTabbedPane)) {
      return;
    }
    if (c instanceof JComponent && ((JComponent) c).getBorder() instanceof TitledBorder) {
      System.err.println(indent + "== " + ((TitledBorder) ((JComponent) c).getBorder()).getTitle());
    }
    String text = c instanceof JCheckBox ? (((JCheckBox) c).isSelected() ? "[x] " : "[ ] ") + ((JCheckBox) c).getText()
        : c instanceof JLabel ? ((JLabel) c).getText()
        : c instanceof JComboBox ? "<" + ((JComboBox<?>) c).getSelectedItem() + ">"
        : c instanceof JTextComponent ? textOf((JTextComponent) c) : null;
    if (text != null && !text.isBlank()) {
      System.err.println(indent + text.strip());
    }
    for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
      if (c instanceof JTabbedPane) {
        System.err.println(indent + "-- " + ((JTabbedPane) c).getTitleAt(i));
      }
      print(((Container) c).getComponent(i), indent + "  ");
    }
  }

  /** A field's value in brackets; a text's plain words. */
  private static String textOf(JTextComponent t) {
    try {
      String text = t.getDocument().getText(0, t.getDocument().getLength());
      return t.isEditable() ? "[" + text + "]" : text.replaceAll("\\s+", " ");
    } catch (javax.swing.text.BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public void cancel() {
    page.disposeUIResources();
  }
}
