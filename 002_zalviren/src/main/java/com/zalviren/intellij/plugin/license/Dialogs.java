/*
 * Checks the license once in the background at project startup and stores in a static flag whether
 * activation is still needed. The two license menu actions read that flag in their update methods
 * to decide whether to show their entries. Until the activity has run, the flag is false.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.license.api.LicenseInfo;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.utils.SuppressFBWarnings;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.notifications.ExceptionReporter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

public class Dialogs implements StartupActivity.Background {
  private Dialogs() {}

  static private boolean activationNeeded = false;
  static boolean getActivationNeeded() {
    return activationNeeded;
  }
  @SuppressFBWarnings(
      values = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
      reason = "TODO find a better way than this!")
  @Override
  public void runActivity(final Project project) {
    try (final LicenseManager2 license = TestGenerationSupport.getDefaultLicense()) {
      license.start();
      // The flag becomes true unless the status is VALID and the license info is the EMPTY
      // instance. For example, a VALID status with non-empty info still sets it to true.
      activationNeeded =
              LicenseStatus.VALID != license.getStatus()
                  || LicenseInfo.EMPTY != license.getLicenseInfo();
    } catch (Throwable throwable) {
      // Any failure, including one from start, is reported to the user and sets the flag, so the
      // check fails toward needing activation.
      ExceptionReporter handler = new ExceptionReporter(project, Messages2.LICENSE_CHECK_ERROR);
      handler.report(throwable);
      activationNeeded = true;
    }
  }
}
