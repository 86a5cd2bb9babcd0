/*
 * Stand-in for the IntelliJ platform's com.intellij.ui.BrowserHyperlinkListener (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** Opens followed links in the browser. */
public class BrowserHyperlinkListener implements HyperlinkListener {
  public static final BrowserHyperlinkListener INSTANCE = new BrowserHyperlinkListener();

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      hyperlinkActivated(e);
    }
  }

  protected void hyperlinkActivated(HyperlinkEvent e) {
    BrowserUtil.browse(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
  }
}
