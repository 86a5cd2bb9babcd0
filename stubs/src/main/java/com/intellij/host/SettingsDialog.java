/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the settings
 * dialog around one settings page. OK applies the page and stores the settings; a page that
 * refuses its input keeps the dialog open with the reason shown.
 */
package com.intellij.host;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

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

  /** Creates the page's component and fills it from the settings; shows it when there is a screen. */
  public void show() {
    component = page.createComponent();
    page.reset();
    last = this;
    if (GraphicsEnvironment.isHeadless()) {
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

  public void cancel() {
    page.disposeUIResources();
  }
}
