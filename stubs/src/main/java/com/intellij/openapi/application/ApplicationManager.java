/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.application.ApplicationManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.application;

import com.intellij.host.HostApplication;

/** Gives access to the running host. */
public final class ApplicationManager {
  private static Application application;

  private ApplicationManager() {
  }

  /** The running host; a default one is started on first use. */
  public static synchronized Application getApplication() {
    if (application == null) {
      application = new HostApplication();
    }
    return application;
  }

  /** The host (see {@link HostApplication}) sets the running application. */
  public static synchronized void setApplication(Application app) {
    application = app;
  }
}
