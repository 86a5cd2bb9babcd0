package com.zalviren.intellij.plugin.ui.welcome;

import com.intellij.ui.BrowserHyperlinkListener;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * One page of the welcome dialog: a title and an HTML text whose links open in the browser.
 */
public abstract class WelcomePage {

  private final String title;
  private final JComponent component;

  protected WelcomePage(final String title, final String html) {
    this.title = title;
    final JEditorPane pane = new JEditorPane("text/html", html);
    pane.setEditable(false);
    pane.addHyperlinkListener(BrowserHyperlinkListener.INSTANCE);
    this.component = new JScrollPane(pane);
  }

  public String getTitle() {
    return title;
  }

  public JComponent getComponent() {
    return component;
  }
}
