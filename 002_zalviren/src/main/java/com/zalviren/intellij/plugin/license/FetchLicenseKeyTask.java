/*
 * Reads the stored license key in a background task with a result, and hands the license status to
 * a listener along the way. compute delegates to fetchLicenseKey. The result is null when no
 * license is present, when no usable info exists, or when a license-related exception occurs.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseInfo;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.message.licensing.LicenseMessage;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import javax.annotation.Nullable;

public final class FetchLicenseKeyTask extends Task.WithResult<String, Exception> {
  private final Consumer<LicenseStatus> statusListener;

  public FetchLicenseKeyTask(@Nullable Project project, Consumer<LicenseStatus> statusListener) {
    super(project, Messages2.LICENSE_KEY_TITLE, false);
    this.statusListener = statusListener;
  }

  /**
   * Returns the key of the default license, or null in the cases below.
   */
  private String fetchLicenseKey(ProgressIndicator indicator) {
    indicator.setIndeterminate(true);
    indicator.setText(Messages2.LICENSE_KEY_TEXT);

    try (final LicenseManager2 license = TestGenerationSupport.getDefaultLicense()) {
      license.start();
      final LicenseStatus status = license.getStatus();
      // The listener receives the status before it is checked, so it also hears ABSENT. If start
      // throws, the listener is not called at all.
      statusListener.accept(status);
      if (LicenseStatus.ABSENT == status) {
        return null;
      }
      final LicenseInfo licenseInfo = license.getLicenseInfo();
      // Both a null result and the EMPTY instance count as having no key.
      if (licenseInfo == null
          || licenseInfo == LicenseInfo.EMPTY) {
        return null;
      }
      return licenseInfo.getKey();
    } catch (BaseException exception) {
      // License problems are not reported to the user here
      if (exception.getBaseMessage() instanceof LicenseMessage) {
        // just act as if there isn't one for further problem handling
      } else {
        // Exceptions that are not license messages leave the task and reach whatever runs it.
        throw exception;
      }
    }

    return null;
  }

  @Override
  protected final String compute(ProgressIndicator indicator) {
    return fetchLicenseKey(indicator);
  }
}
