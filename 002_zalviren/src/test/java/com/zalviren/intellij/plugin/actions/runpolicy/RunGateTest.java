package com.zalviren.intellij.plugin.actions.runpolicy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.zalviren.cover.analytics.AnalyticsSinks;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.license.LicenseLimitListener;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.message.licensing.LicenseLimitExceededMessage;
import com.zalviren.intellij.plugin.core.LicenseStatusHandler;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.runconfigurations.CoverConfigurationType;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.threading.LicenseLimitCheck;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gates before and during a generation run, against the licence server stand-in that refuses
 * every licence: the run policies stop the run of the registered Cover run configuration, and the
 * limit listener stops a run once the test-creation budget is spent.
 */
class RunGateTest {
  @TempDir
  Path dir;
  private String userHome;
  private PluginHost host;

  @BeforeEach
  void open() throws Exception {
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.resolve("home").toString());
    host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir.resolve("project"), Collections.emptyList());
  }

  @AfterEach
  void close() {
    host.exit();
    System.setProperty("user.home", userHome);
  }

  @Test
  void runPoliciesStopTheRunWithoutALicence() {
    CoverRunConfiguration config = (CoverRunConfiguration) CoverConfigurationType.getInstance()
        .getConfigurationFactories()[0].createTemplateConfiguration(host.getProject());
    try (LicenseManager2 license = TestGenerationSupport.getDefaultLicense()) {
      license.start();
      // the suite the write-tests task checks before a run; each licence gate declines alone
      List<RunPolicy> licenceGates = List.of(new LicenseRunPolicy(license), new LicenseStatusHandler(license));
      for (RunPolicy policy : licenceGates) {
        assertFalse(policy.canRun(null, config), policy.getClass().getName());
      }
      List<RunPolicy> suite = new ArrayList<>(List.of(new TestGenerationSupport(), new MultipleTargetsRunPolicy()));
      suite.addAll(licenceGates);
      suite.add(new LicenseLimitCheck(license));
      RunGate gate = new RunGate(suite);
      assertFalse(gate.canProceed(null, config));
      // the user is told through the exception formatter, whose templates this build does not ship
      Throwable told = assertThrows(Throwable.class, () -> gate.notifyFirst(AnalyticsSinks.NO_OP_SINK, null, config));
      StringBuilder chain = new StringBuilder();
      for (Throwable t = told; t != null; t = t.getCause()) {
        chain.append(t).append('\n');
      }
      assertTrue(chain.toString().contains("Missing resource"), chain.toString());
    }
  }

  @Test
  void limitListenerStopsTheRunWhenNoTestsAreLeft() {
    try (LicenseManager2 license = TestGenerationSupport.getDefaultLicense()) {
      license.start();
      LicenseLimitListener listener = new LicenseLimitListener(license);
      BaseException stopped = assertThrows(BaseException.class, () -> listener.onClassesFound(List.of()));
      assertInstanceOf(LicenseLimitExceededMessage.class, stopped.getBaseMessage());
    }
  }
}
