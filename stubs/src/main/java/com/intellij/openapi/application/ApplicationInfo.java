/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.application.ApplicationInfo (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

/** The host's version. */
public class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return INSTANCE;
  }

  public String getFullVersion() {
    return System.getProperty("host.version", "2023.1");
  }

  public BuildNumber getBuild() {
    return new BuildNumber("IC-" + getFullVersion());
  }

  public String getVersionName() {
    return "host stand-in";
  }

  public String getFullApplicationName() {
    return getVersionName() + " " + getFullVersion();
  }

  public String getApiVersion() {
    return getFullVersion();
  }

  public String getMajorVersion() {
    return getFullVersion().split("\\.")[0];
  }

  /** The minor version up to its first dot ("1" of "1.2"). */
  public String getMinorVersionMainPart() {
    return getMinorVersion().split("\\.")[0];
  }

  public String getMinorVersion() {
    String[] parts = getFullVersion().split("\\.");
    return parts.length > 1 ? parts[1] : "0";
  }
}
