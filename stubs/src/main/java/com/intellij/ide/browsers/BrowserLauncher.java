/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.browsers.BrowserLauncher (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide.browsers;

import com.intellij.openapi.project.Project;
import java.awt.Desktop;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens addresses in the browser. It records each address; it opens it in the desktop browser
 * only when the system property {@code host.browser.open} is true and a desktop is there.
 */
public class BrowserLauncher {
  private static final BrowserLauncher INSTANCE = new BrowserLauncher();
  private final List<String> opened = new CopyOnWriteArrayList<>();

  public static BrowserLauncher getInstance() {
    return INSTANCE;
  }

  public void browse(String url, Object browser, Project project) {
    opened.add(url);
    System.err.println("[browser] " + url);
    if (Boolean.getBoolean("host.browser.open") && Desktop.isDesktopSupported()) {
      try {
        Desktop.getDesktop().browse(URI.create(url));
      } catch (Exception e) {
        System.err.println("[browser] cannot open: " + e);
      }
    }
  }

  public void open(String url) {
    browse(url, null, null);
  }

  /** The addresses opened so far. */
  public List<String> opened() {
    return opened;
  }
}
