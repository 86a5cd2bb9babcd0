package com.zalviren.cover.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.analytics.noop.NoOpEventSink;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.api.LicenseFeature2;
import com.zalviren.cover.license.api.LicenseStatus;
import com.zalviren.cover.license.limit.ConsumptionLimit;
import com.zalviren.cover.message.licensing.LicenseKeyNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseVerificationMessage;
import com.zalviren.cover.message.licensing.OfflineLicenseNotActivatedMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's licence manager against the licence server stand-in, which refuses every key.
 */
class LocalLicenseManagerTest {

  @TempDir
  Path home;
  private String userHome;
  private LocalLicenseManager manager;
  private final List<String> events = new ArrayList<>();

  @BeforeEach
  void start() {
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    manager = new LocalLicenseManager(new AnalyticsSink() {
      @Override
      public void record(AnalyticsEvent event) {
        events.add(event.name);
      }

      @Override
      public void close() {
      }
    });
    manager.start();
  }

  @AfterEach
  void stop() {
    manager.close();
    System.setProperty("user.home", userHome);
  }

  @Test
  void activationIsRefusedAndNothingIsLicensed() {
    final BaseException refused =
        assertThrows(BaseException.class, () -> manager.setLicenseKey("ABCD-EFGH-IJKL-MNOP"));

    assertInstanceOf(LicenseKeyNotFoundMessage.class, refused.getBaseMessage());
    // the key stays where the run policies look for it, the licence stays absent
    assertTrue(Files.exists(LicenseHelper.getLicenseDirectory().resolve("license.key")));
    assertEquals(LicenseStatus.ABSENT, manager.getStatus());
    assertEquals(false, manager.hasRemaining(LicenseFeature2.CREATE_TESTS));
    // the run's limit listener sees a spent budget, not an unlimited licence
    final ConsumptionLimit limit = assertInstanceOf(ConsumptionLimit.class,
        manager.getFeatureLicense(LicenseFeature2.CREATE_TESTS).getType());
    assertEquals(0, limit.getBudget());
    assertEquals(Collections.singletonList("License Key Activation Failure"), events);
  }

  @Test
  void offlineActivationWithoutLicenceFailsValidation() throws Exception {
    Files.createDirectories(GeneratorUtils.offlineDirectory());
    Files.createFile(GeneratorUtils.activationFile());

    final BaseException refused = assertThrows(BaseException.class, manager::validate);

    assertInstanceOf(OfflineLicenseNotActivatedMessage.class, refused.getBaseMessage());
    // where the activation file is in place, the standalone licence reads it at start: refused
    final BaseException unverified = assertThrows(BaseException.class,
        () -> SessionIdProvider.loadLicense(NoOpEventSink.INSTANCE).start());
    assertInstanceOf(LicenseVerificationMessage.class, unverified.getBaseMessage());
  }
}
