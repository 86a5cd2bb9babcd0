package com.zalviren.cover.licensing;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.commons.license.TimeLimitedLicense;
import com.zalviren.cover.commons.license.UnlimitedLicense;
import com.zalviren.cover.commons.stream.Feature2;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseInfo;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.license.limit.ConsumptionLimit;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseData;
import com.licensespring.LicenseManager;
import com.licensespring.LicenseSpringConfiguration.ClientConfigurationBuilder;
import com.licensespring.model.LicenseFeature;
import com.licensespring.model.LicenseType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Answers the licence API from the LicenseSpring client: holds the client, the licence it
 * currently has and the translation of its errors. Subclasses activate and check the licence and
 * count its consumptions.
 */
public abstract class LicenseManagerBase implements LicenseManager2 {

  /** The identity of this machine that the licence server sees. */
  public static final IdentityProvider DEFAULT_IDENTITY_PROVIDER = LicenseHelper.identityProvider;

  /** The offline activation request, in the offline directory. */
  static final String OFFLINE_REQUEST_FILE = "ls_activation.req";

  protected final AnalyticsSink analyticsSink;
  /** True for a licence that works without the server. */
  protected final boolean offline;
  protected IdentityProvider identityProvider;

  /** The licence the client holds; null while none is activated on this machine. */
  @Nullable
  protected License licenseManager;
  /** The client that activates and checks licences; null until configured. */
  @Nullable
  protected LicenseManager licenseChecker;
  protected LicenseExceptionTranslator exceptionTranslator = new LicenseExceptionTranslator(null);

  @Nullable
  private String licenseKey;
  @Nullable
  private String serverUrl;
  @Nullable
  private String appId;

  protected LicenseManagerBase(final AnalyticsSink analyticsSink, final boolean offline,
                               final IdentityProvider identityProvider) {
    this.analyticsSink = analyticsSink;
    this.offline = offline;
    this.identityProvider = identityProvider;
  }

  /* Implemented by the licence managers ***********************************/

  public abstract void initialize();

  public abstract void validateLicense();

  public abstract void activateLicense(@Nullable String licenseKey);

  public abstract Optional<Integer> getMaxConsumption(LicenseFeature2 feature);

  public abstract Optional<Integer> getRemainingConsumption(LicenseFeature2 feature);

  public abstract boolean hasConsumptionLeft(LicenseFeature2 feature);

  public abstract void reserveConsumption(LicenseFeature2 feature);

  public abstract void releaseConsumption(LicenseFeature2 feature);

  public abstract void consumeFeature(LicenseFeature2 feature, int amount);

  /**
   * Configures the client, translates its errors from now on and takes the licence it holds.
   */
  void applyConfiguration(final LicenseManager manager,
                          final ClientConfigurationBuilder configurationBuilder) {
    if (serverUrl != null) {
      configurationBuilder.serverUrl(serverUrl);
    }
    if (appId != null) {
      configurationBuilder.appName(appId);
    }
    configurationBuilder.identityProvider(identityProvider);
    manager.initialize(configurationBuilder.build());
    licenseChecker = manager;
    exceptionTranslator = new LicenseExceptionTranslator(manager);
    exceptionTranslator.setLicenseKey(licenseKey);
    licenseManager = manager.getCurrent();
  }

  /** Keeps the key for activation and in the licence directory. */
  protected void storeLicenseKey(@Nullable final String key) {
    licenseKey = key;
    exceptionTranslator.setLicenseKey(key);
    LicenseStorage.storeKey(key);
  }

  /**
   * Activates the stored key on the given machine and tells analytics the outcome; the server's
   * refusal is thrown.
   */
  protected void activate(final String machineId) {
    if (licenseChecker == null) {
      throw new IllegalStateException("licence client not initialized");
    }
    final String key = licenseKey == null ? "" : licenseKey;
    try {
      licenseManager = licenseChecker.activateLicense(licenseKey, machineId);
    } catch (RuntimeException refused) {
      analyticsSink.record(GeneratorUtils.createMessageFromPairs("License Key Activation Failure",
          "License Key", key, "Failure", String.valueOf(refused.getMessage())));
      throw refused;
    }
    analyticsSink.record(GeneratorUtils.createMessageFromPairs("License Key Activation Success",
        "License Key", key));
  }

  /** The feature as the current licence grants it; empty without a licence or the feature. */
  protected Optional<LicenseFeature> currentFeature(final LicenseFeature2 feature) {
    if (licenseManager == null) {
      return Optional.empty();
    }
    return LicenseHelper.findFeature(licenseManager, feature);
  }

  /* Licence API ************************************************************/

  @Override
  public void start() {
    initialize();
  }

  /** Gives the reserved but unused consumptions back. */
  @Override
  public void close() {
    releaseConsumption(LicenseFeature2.CREATE_TESTS);
  }

  @Override
  public void setLicenseKey(final String licenseKey) {
    activateLicense(licenseKey);
  }

  @Override
  public void activateCommunity(@Nullable final String licenseKey) {
    activateLicense(licenseKey);
  }

  /**
   * Keeps the key and writes the activation request into the offline directory, for the user to
   * exchange for an activation file; the licence is read from that file at the next start.
   */
  @Override
  public void activateWithRestart(final String licenseKey) {
    SafeExecutor.run(() -> {
      LicenseStorage.initialize(LicenseHelper.createLicenseDirectory());
      storeLicenseKey(licenseKey);
      final Path offlineDirectory = Files.createDirectories(GeneratorUtils.offlineDirectory());
      Files.write(offlineDirectory.resolve(OFFLINE_REQUEST_FILE),
          Arrays.asList(licenseKey, identityProvider.getKey()), StandardCharsets.UTF_8);
      return null;
    }, exceptionTranslator::callAndTranslate, null);
  }

  @Override
  public void reactivate(final String licenseKey) {
    activateLicense(licenseKey);
  }

  @Override
  public void refresh() {
    validateLicense();
  }

  /** Drops the licence held, so that it is read again on the next configuration. */
  @Override
  public void reset() {
    licenseManager = null;
  }

  @Override
  public void validate() {
    validateLicense();
  }

  @Override
  public LicenseStatus getStatus() {
    if (licenseManager == null) {
      return LicenseStatus.ABSENT;
    }
    final ZonedDateTime validUntil = licenseManager.getData().getValidityPeriod();
    if (validUntil != null && ZonedDateTime.now().isAfter(validUntil)) {
      return LicenseStatus.EXPIRED;
    }
    return LicenseStatus.VALID;
  }

  @Override
  public boolean isEnabled(final LicenseFeature2 feature) {
    return currentFeature(feature).isPresent();
  }

  @Override
  public Optional<Integer> getBudget(final LicenseFeature2 feature) {
    return getMaxConsumption(feature);
  }

  @Override
  public Optional<Integer> getUsage(final LicenseFeature2 feature) {
    final Optional<Integer> budget = getMaxConsumption(feature);
    final Optional<Integer> remaining = getRemainingConsumption(feature);
    if (!budget.isPresent() || !remaining.isPresent()) {
      return Optional.empty();
    }
    return Optional.of(budget.get() - remaining.get());
  }

  @Override
  public Optional<Integer> getRemaining(final LicenseFeature2 feature) {
    return getRemainingConsumption(feature);
  }

  @Override
  public boolean hasRemaining(final LicenseFeature2 feature) {
    return hasConsumptionLeft(feature);
  }

  @Override
  public void addUsage(final LicenseFeature2 feature, final int count) {
    consumeFeature(feature, count);
  }

  /**
   * The feature's limit: its consumption budget when it is counted, else the licence's term.
   */
  @Override
  public Feature2 getFeatureLicense(final LicenseFeature2 feature) {
    final Optional<Integer> budget = getMaxConsumption(feature);
    if (budget.isPresent()) {
      return new Feature2(feature.getLocalizedName(),
          new ConsumptionLimit(budget.get(), getUsage(feature).orElse(0), null));
    }
    if (licenseManager == null) {
      // No licence: nothing of the feature is left to use.
      return new Feature2(feature.getLocalizedName(), new ConsumptionLimit(0, 0, null));
    }
    if (licenseManager.getData().getValidityPeriod() == null) {
      return new Feature2(feature.getLocalizedName(), new UnlimitedLicense());
    }
    final LicenseData data = licenseManager.getData();
    if (data.getLicenseType() == LicenseType.SUBSCRIPTION) {
      return new Feature2(feature.getLocalizedName(), new Subscription(data.getValidityPeriod()));
    }
    return new Feature2(feature.getLocalizedName(), new TimeLimitedLicense(data.getValidityPeriod()));
  }

  @Override
  public LicenseInfo getLicenseInfo() {
    if (licenseManager == null) {
      return LicenseInfo.EMPTY;
    }
    final LicenseData data = licenseManager.getData();
    return new LicenseInfo(licenseKey == null ? "" : licenseKey, data.getLicenseType().name(), "", "",
        getFeatureLicense(LicenseFeature2.CREATE_TESTS).getType(), data.getValidityPeriod());
  }

  @Override
  public void consume(final LicenseFeature2 feature) {
    reserveConsumption(feature);
  }

  @Override
  public void release(final LicenseFeature2 feature) {
    releaseConsumption(feature);
  }

  @Override
  public void setServerUrl(final String url) {
    serverUrl = url;
  }

  @Override
  public void setAppId(final String appId) {
    this.appId = appId;
  }

  /** Identifies this machine by the given id; null goes back to the default identity. */
  @Override
  public void setHardwareId(@Nullable final String hardwareId) {
    identityProvider = hardwareId == null ? DEFAULT_IDENTITY_PROVIDER : () -> hardwareId;
  }
}
