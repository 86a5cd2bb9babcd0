/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.SystemInfo (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util;

/** Facts about the running system. */
public final class SystemInfo {
  public static final String JAVA_RUNTIME_VERSION = System.getProperty("java.runtime.version");
  public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");
  public static final boolean isWin10OrNewer = isWindows
      && System.getProperty("os.version", "0").compareTo("10") >= 0;

  private SystemInfo() {
  }
}
