/*
 * Provides the settings page by delegating every step to a CoverPreferencesPanel. createComponent
 * builds and initializes a new panel, and isModified, apply and reset forward to it.
 * disposeUIResources drops the panel. The other calls read settingsPanel without a null check, so
 * they rely on createComponent running first and on no call coming after disposal.
 */
package com.zalviren.intellij.plugin.preferences;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class CoverSettingsConfigurable implements SearchableConfigurable {

  private CoverPreferencesPanel settingsPanel;
  private static final String DISPLAY_NAME = Messages2.SETTINGS_DISPLAY_NAME;

  @Nls(capitalization = Nls.Capitalization.Title)
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    settingsPanel = new CoverPreferencesPanel();
    // initialize runs before getComponent so the panel is set up before its component is handed to
    // the platform.
    settingsPanel.initialize();
    return settingsPanel.getComponent();
  }

  @Override
  public boolean isModified() {
    return settingsPanel.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    settingsPanel.applySettings();
  }

  @Override
  public void reset() {
    settingsPanel.discardChanges();
  }

  @Override
  public void disposeUIResources() {
    // Clearing the reference lets the panel be collected; the next createComponent builds a new
    // one.
    settingsPanel = null;
  }

  @Override
  public String getId() {
    // Fixed id for this page, kept separate from the display name above.
    return "diffblue-cover.config";
  }
}
