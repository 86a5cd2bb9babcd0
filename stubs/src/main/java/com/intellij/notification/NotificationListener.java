/*
 * Stand-in for the IntelliJ platform's com.intellij.notification.NotificationListener (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

/** Gets the links a user follows in a notification. */
public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);

  /** Opens followed links in the browser unless {@link #hyperlinkActivated} handles them. */
  abstract class Adapter implements NotificationListener {
    @Override
    public final void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        hyperlinkActivated(notification, event);
      }
    }

    protected abstract void hyperlinkActivated(Notification notification, HyperlinkEvent e);
  }

  /** Opens followed links in the browser; may expire the notification. */
  class UrlOpeningListener extends Adapter {
    private final boolean expireNotification;

    public UrlOpeningListener(boolean expireNotification) {
      this.expireNotification = expireNotification;
    }

    @Override
    protected void hyperlinkActivated(Notification notification, HyperlinkEvent event) {
      java.net.URL url = event.getURL();
      if (url != null) {
        com.intellij.ide.BrowserUtil.browse(url.toExternalForm());
      } else if (event.getDescription() != null) {
        com.intellij.ide.BrowserUtil.browse(event.getDescription());
      }
      if (expireNotification) {
        notification.expire();
      }
    }
  }
}
