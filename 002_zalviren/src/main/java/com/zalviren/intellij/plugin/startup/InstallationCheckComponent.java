package com.zalviren.intellij.plugin.startup;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import java.util.ArrayList;
import java.util.List;

/**
 * Remembers, across starts, whether the welcome dialog and the licence activation were shown, and
 * the plug-in versions that have run (so What's New shows once per version).
 */
@State(name = "CoverInstallationCheck", storages = @Storage("CoverInstallationCheck.xml"))
public class InstallationCheckComponent implements PersistentStateComponent<InstallationCheckComponent.State> {

  /** The stored state; field names are the stored names. */
  public static class State {
    public boolean WelcomeShown;
    public boolean LicenseActivationShown;
    /** The versions that have run, joined by commas when stored. */
    public String VersionList = "";
    public transient List<String> Versions = new ArrayList<>();
  }

  private State state = new State();

  @Override
  public State getState() {
    state.VersionList = String.join(",", state.Versions);
    return state;
  }

  @Override
  public void loadState(final State loaded) {
    state = loaded;
    state.Versions = new ArrayList<>();
    for (String v : loaded.VersionList.split(",")) {
      if (!v.isEmpty()) {
        state.Versions.add(v);
      }
    }
  }

  public void setWelcomeShown(final boolean shown) {
    state.WelcomeShown = shown;
  }

  /** Adds the version to those that have run, once. */
  public void recordVersion(final String version) {
    if (!state.Versions.contains(version)) {
      state.Versions.add(version);
    }
  }
}
