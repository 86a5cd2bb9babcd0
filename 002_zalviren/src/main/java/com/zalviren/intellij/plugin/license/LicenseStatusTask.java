/*
 * Fetches a snapshot of the license state in a background task. It first tries to sync the license
 * and then reads the status, license info, the CREATE_TESTS feature license and the enabled flag
 * of six required features into a LicenseContext.
 */
package com.zalviren.intellij.plugin.license;

import com.zalviren.cover.commons.stream.Feature2;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseInfo;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import javax.annotation.Nullable;

final class LicenseStatusTask extends Task.WithResult<LicenseContext, Exception> {
  /**
   * These six features are queried with isEnabled and recorded in the context's acknowledgements.
   * CREATE_TESTS is fetched separately and is not among them.
   */
  private static final LicenseFeature2[] requiredFeatures = {
    LicenseFeature2.PLUGIN_AVAILABLE,
    LicenseFeature2.PLUGIN_ALLOW_MULTIPLE_CLASSES,
    LicenseFeature2.CLI_AVAILABLE,
    LicenseFeature2.BATCH_MODE,
    LicenseFeature2.OFFLINE_MODE,
    LicenseFeature2.JSON_REPORTS
  };

  public LicenseStatusTask(@Nullable Project project) {
    super(project, Messages2.LICENSE_STATUS_TITLE, false);
  }

  private static LicenseContext fetchStatus(ProgressIndicator indicator) {
    indicator.setIndeterminate(true);
    indicator.setText(Messages2.LICENSE_STATUS_TEXT);
    // The refresh uses its own manager, which is closed before the status is read through a
    // second, fresh manager.
    try (final LicenseManager2 license = TestGenerationSupport.getDefaultLicense()) {
      license.start();
      license.refresh();
    } catch (Throwable throwable) {
      // A failed sync is not reported; the status is read below regardless.
    }
    try (final LicenseManager2 license = TestGenerationSupport.getDefaultLicense()) {
      license.start();
      final LicenseStatus status = license.getStatus();
      // For an absent license, the context holds only the status. Info and product are null and no
      // acknowledgements are recorded.
      if (LicenseStatus.ABSENT == status) {
        return new LicenseContext(status, null, null);
      }
      final Feature2 product;
      // The CREATE_TESTS feature license is fetched only for a VALID status. Any other status
      // leaves product null but still records the info and acknowledgements.
      if (LicenseStatus.VALID == status) {
        product = license.getFeatureLicense(LicenseFeature2.CREATE_TESTS);
      } else {
        product = null;
      }
      // Exceptions in this second block are not caught and propagate out of compute.
      final LicenseInfo settings = license.getLicenseInfo();
      final LicenseContext context = new LicenseContext(status, settings, product);
      for (final LicenseFeature2 feature : requiredFeatures) {
        context.acknowledgements.put(feature, license.isEnabled(feature));
      }
      return context;
    }
  }

  @Override
  protected final LicenseContext compute(ProgressIndicator indicator) {
    final LicenseContext context = fetchStatus(indicator);
    return context;
  }
}
