package com.zalviren.cover.licensing.core;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.licensing.LicenseConfigurations;
import com.zalviren.cover.licensing.LicenseExceptionTranslator;
import com.zalviren.cover.licensing.LicenseHelper;
import com.zalviren.cover.licensing.LicenseManagerBase;
import com.zalviren.cover.licensing.LicenseStorage;
import com.zalviren.cover.message.licensing.OfflineLicenseNotActivatedMessage;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.licensespring.LicenseManager;
import com.licensespring.model.LicenseFeature;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Licence manager of a machine that works without the licence server: the licence is read from
 * the offline activation file at start, and consumptions are only counted locally. It needs no
 * proxy.
 */
public final class StandaloneLicense extends LicenseManagerBase {

  public StandaloneLicense(final AnalyticsSink analyticsSink) {
    super(analyticsSink, true, DEFAULT_IDENTITY_PROVIDER);
  }

  @Override
  public void initialize() {
    final LicenseManager client = LicenseManager.getInstance();
    client.initialize(LicenseConfigurations.configurationBuilder().build());
    licenseChecker = client;
    exceptionTranslator = new LicenseExceptionTranslator(client);
    licenseManager = SafeExecutor.run(() -> client.loadOfflineLicense(GeneratorUtils.activationFile()),
        exceptionTranslator::callAndTranslate, null);
  }

  /** The server is never called, so there is nothing to send through a proxy. */
  @Override
  public void configureProxy(final String host, final int port, @Nullable final String user,
                             @Nullable final String password) {
    initialize();
  }

  @Override
  public void validateLicense() {
    if (licenseManager == null) {
      throw new BaseException(new OfflineLicenseNotActivatedMessage());
    }
  }

  @Override
  public void activateLicense(@Nullable final String licenseKey) {
    SafeExecutor.run(() -> {
      LicenseStorage.initialize(LicenseHelper.createLicenseDirectory());
      storeLicenseKey(licenseKey);
      activate(DEFAULT_IDENTITY_PROVIDER.getKey());
      return null;
    }, exceptionTranslator::callAndTranslate, null);
  }

  @Override
  public Optional<Integer> getMaxConsumption(final LicenseFeature2 feature) {
    return currentFeature(feature).map(LicenseFeature::getMaxConsumption);
  }

  @Override
  public Optional<Integer> getRemainingConsumption(final LicenseFeature2 feature) {
    final Optional<LicenseFeature> current = currentFeature(feature);
    if (!current.isPresent() || current.get().getMaxConsumption() == null) {
      return Optional.empty();
    }
    final int local = licenseManager.getLocalFeatureConsumptions().getOrDefault(feature.getCode(), 0);
    return Optional.of(current.get().getMaxConsumption() - current.get().getTotalConsumptions() - local);
  }

  @Override
  public boolean hasConsumptionLeft(final LicenseFeature2 feature) {
    return getRemainingConsumption(feature).map(remaining -> remaining > 0).orElse(false);
  }

  /** Nothing is booked with a server, so nothing is reserved. */
  @Override
  public void reserveConsumption(final LicenseFeature2 feature) {
  }

  /** Nothing was reserved. */
  @Override
  public void releaseConsumption(final LicenseFeature2 feature) {
  }

  @Override
  public void consumeFeature(final LicenseFeature2 feature, final int amount) {
    if (licenseManager != null) {
      licenseManager.increaseFeatureConsumption(feature.getCode(), amount);
    }
  }
}
