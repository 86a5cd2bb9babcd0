/*
 * Stand-in for the IntelliJ platform's com.intellij.ide.BrowserUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.ide;

import com.intellij.ide.browsers.BrowserLauncher;

/** Opens addresses in the browser. */
public final class BrowserUtil {
  private BrowserUtil() {
  }

  public static void browse(String url) {
    BrowserLauncher.getInstance().browse(url, null, null);
  }

  public static void browse(java.net.URI uri) {
    browse(uri.toString());
  }
}
