/*
 * A Runnable that opens the license activation dialog for the project captured at construction
 * every time it runs.
 */
package com.zalviren.intellij.plugin.license;

import com.intellij.openapi.project.Project;

final class OpenLicenseActivationRunnable implements Runnable {
  private final Project project;

  OpenLicenseActivationRunnable(Project project) {
    this.project = project;
  }

  @Override
  public final void run() {
    OpenLicenseActivationViewAction.showActivationDialog(project);
  }
}
