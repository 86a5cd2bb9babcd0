/*
 * Stand-in for the IntelliJ platform's org.jetbrains.plugins.gradle.settings.DistributionType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.plugins.gradle.settings;

/** Where a Gradle project takes its Gradle from. */
public enum DistributionType {
  BUNDLED,
  LOCAL,
  DEFAULT_WRAPPED,
  WRAPPED
}
