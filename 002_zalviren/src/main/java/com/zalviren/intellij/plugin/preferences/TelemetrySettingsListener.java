/*
 * Receives the new analytics value each time setCollectAnalytics is called.
 */
package com.zalviren.intellij.plugin.preferences;

public interface TelemetrySettingsListener {

  public void onTelemetryEnabled(boolean analyticsEnabled);
}
