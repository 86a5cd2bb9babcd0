/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.application.IdeUrlTrackingParametersProvider (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.application;

/** Adds the host's tracking parameters to an address; this host adds none. */
public class IdeUrlTrackingParametersProvider {
  private static final IdeUrlTrackingParametersProvider INSTANCE = new IdeUrlTrackingParametersProvider();

  public static IdeUrlTrackingParametersProvider getInstance() {
    return INSTANCE;
  }

  public String augmentUrl(String url) {
    return url;
  }
}
