/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.util.BuildNumber (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.util;

/** The host's build number, e.g. "IC-2023.1". */
public class BuildNumber {
  private final String text;

  public BuildNumber(String text) {
    this.text = text;
  }

  public String asString() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
