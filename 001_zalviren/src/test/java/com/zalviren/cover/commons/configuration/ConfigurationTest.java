package com.zalviren.cover.commons.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.utils.Configuration2;
import com.vdurmont.semver4j.Semver;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

  @Test
  void defaultsComeFromTheShippedProperties() {
    // The shipped default-configuration.properties is read by both Configuration2 classes.
    assertEquals(new Semver("4.13.2"), Configuration2.latestJunit4Version);
    assertEquals(Configuration2.junit4_13SupportedUpperVersion, Configuration2.latestJunit4Version);
    assertEquals("com.zalviren.springIsolationJar", Configuration2.springIsolationJar);
    assertEquals(Duration.ofMinutes(2), Configuration2.indexQueryWatchdogResetPeriod);
    assertEquals(Duration.ofMinutes(2),
        com.zalviren.cover.util.Configuration2.indexQueryWatchdogResetPeriod);
    assertEquals(Paths.get("/repo/.zalviren"),
        Configuration2.resolveInDiffblueDirectory(Paths.get("/repo")));

    Timeouts timeouts = CommonsDefaults.PER_METHOD_TIMEOUTS;
    assertEquals(Duration.ofSeconds(20), timeouts.getSoftTimeout());
    assertEquals(Duration.ofSeconds(60), timeouts.getHardTimeout());
    assertEquals(Duration.ofMinutes(4), timeouts.getSpringStartupTimeout());
    assertEquals(Configuration2.mockitoRecommendedVersion,
        CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY.getVersion());
  }

  @Test
  void overridesAreKeptThroughJson() {
    Configuration defaults =
        Configuration.buildConfiguration(Paths.get("/repo"), Classpath.parseClasspath("/repo/classes"));
    assertEquals(1000, defaults.getFuzzingIterations());
    assertTrue(defaults.isEnabled(Feature.MOCKING));

    Timeouts timeouts = new Timeouts(Duration.ofSeconds(1), Duration.ofSeconds(2),
        Duration.ofSeconds(3), Duration.ofSeconds(4));
    Configuration overridden = Configuration.buildConfiguration(
            Paths.get("/repo"), Classpath.parseClasspath("/repo/classes"))
        .withFuzzingIterations(7)
        .withPerMethodTimeouts(timeouts);
    assertEquals(7, overridden.getFuzzingIterations());

    Configuration read = Configuration.fromJSON(overridden.toJSON());
    assertEquals(overridden, read);
    assertEquals(7, read.getFuzzingIterations());
    assertEquals(timeouts, read.getPerMethodTimeouts());
    assertFalse(read.equals(defaults));
  }
}
