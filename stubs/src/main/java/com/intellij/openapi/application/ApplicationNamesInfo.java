/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.application.ApplicationNamesInfo (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.application;

/** The host's product name. */
public class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

  public static ApplicationNamesInfo getInstance() {
    return INSTANCE;
  }

  public String getFullProductNameWithEdition() {
    return "IntelliJ IDEA stand-in";
  }

  public String getFullProductName() {
    return getFullProductNameWithEdition();
  }
}
