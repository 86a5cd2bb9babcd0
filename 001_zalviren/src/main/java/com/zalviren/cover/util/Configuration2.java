/*
 * Loads a properties resource from the classpath once, in the static initializer, and exposes
 * selected settings as public static final fields: versions parsed as loose semantic versions,
 * timeouts parsed as durations, and directories taken from system properties. The private helpers
 * all read the one shared Properties object, so the load has to finish before any of them run. The
 * order inside the static block also matters, because some fields are built from values assigned
 * earlier in the same block. If the resource cannot be read, class initialization fails and none
 * of the fields become usable.
 */
package com.zalviren.cover.util;

import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

/**
 * Runtime configuration settings, loaded from default-configuration.properties on the classpath.
 */
public class Configuration2 {
  /**
   * Filled exactly once by the static block and read afterwards by the helper methods.
   */
  private static final Properties properties = new Properties();

  static {
    // getResourceAsStream gives null when the resource is absent, and Properties.load then throws
    // a NullPointerException that the IOException handler below does not catch.
    try (InputStream stream =
        Configuration2.class
            .getClassLoader()
            .getResourceAsStream("default-configuration.properties")) {
      properties.load(stream);
    } catch (IOException ex) {
      // A static initializer cannot throw checked exceptions, so the IOException is wrapped; the
      // first use of the class then fails with ExceptionInInitializerError.
      throw new IllegalStateException(
          "Cannot load resource " + "default-configuration.properties", ex);
    }

    getBooleanProperty("add_assertion_comments");
    getBooleanProperty("cover_all_enums");
    getProperty("diffblue_agent_jar_property");
    getProperty("diffblue_assertion_suggestion_jar_property");
    // Has to be assigned before the two Paths.get calls further down, which resolve report names
    // against this directory; Paths.get would throw on a null value.
    diffblueDirectory = getProperty("diffblue_directory");
    getProperty("diffblue_patch_envvar");
    getProperty("diffblue_report_file");
    getProperty("diffblue_selected_tests_file");
    springIsolationJar = getProperty("diffblue_spring_isolation_jar_property");
    DerbyRecommendedVersion = getVersion("derby_recommended_version");
    getBooleanProperty("enable_dummy_test");
    getBooleanProperty("enable_join_simple_tests");
    getBooleanProperty("enable_mocks");
    getBooleanProperty("enable_preflight_test_execution");
    getBooleanProperty("enable_sandboxing");
    getBooleanProperty("enable_test_validation");
    getBooleanProperty("enable_test_verification");
    getBooleanProperty("enable_trace");
    getVersion("gradle_required_version");
    getVersion("gradle_required_version_for_java_11");
    getVersion("gradle_required_version_for_java_17");
    getVersion("hamcrest_minimum_version_for_junit4_9_and_above");
    getVersion("hamcrest_minimum_version_for_junit_jupiter5");
    HamcrestRecommendedVersionForJunit4 =
        getVersion("hamcrest_recommended_version_for_junit4_8_2_and_below");
    HamcrestRecommendedVersionForJunitJupiter5 =
        getVersion("hamcrest_recommended_version_for_junit_jupiter5");
    // The property value is written without the ISO-8601 "PT" prefix, so a value of "5m" becomes
    // "PT5m", which is five minutes.
    indexQueryWatchdogResetPeriod =
        parseDuration(getProperty("index_query_watchdog_reset_period"));
    getBooleanProperty("include_dependent_modules");
    getBooleanProperty("inline_act_into_assert");
    getBooleanProperty("inline_arrange_into_act_assert");
    getBooleanProperty("inline_chained_member_accesses");
    getBooleanProperty("inline_constants");
    getBooleanProperty("inline_constructors");
    getVersion("jacoco_maven_plugin_minimum_version_for_jdk8");
    getVersion("jacoco_maven_plugin_minimum_version_for_jdk11");
    getVersion("jacoco_maven_plugin_minimum_version_for_jdk17");
    // Relies on diffblueDirectory having been assigned a few lines above.
    Paths.get(Configuration2.diffblueDirectory)
        .resolve(getProperty("jacoco_xml_test_report_diffblue"));
    Paths.get(Configuration2.diffblueDirectory)
        .resolve(getProperty("jacoco_xml_test_report_manual"));
    getProperty("java_home_envvar");
    SUPPORTED_LOWER_JUNIT_VERSION = getVersion("junit4_13_supported_lower_version");
    SUPPORTED_UPPER_JUNIT_VERSION = getVersion("junit4_13_supported_upper_version");
    SUPPORTED_LOWER_JUNIT4_VERSION = getVersion("junit4_supported_lower_version");
    SUPPORTED_UPPER_JUNIT4_VERSION = getVersion("junit4_supported_upper_version");
    SUPPORTED_LOWER_JUNIT_JUPITER5_VERSION =
        getVersion("junit_jupiter5_supported_lower_version");
    SUPPORTED_UPPER_JUNIT_JUPITER5_VERSION =
        getVersion("junit_jupiter5_supported_upper_version");
    H2DbRecommendedVersion = getVersion("h2_recommended_version");
    HibernateCoreRecommendedVersion = getVersion("hibernate_core_recommended_version");
    HsqldbRecommendedVersion = getVersion("hsqldb_recommended_version");
    getBooleanProperty("keep_non_compiling_tests");
    getBooleanProperty("keep_nondeterministic_tests");
    getBooleanProperty("keep_partial_tests");
    getBooleanProperty("keep_tests_with_violations");
    getBooleanProperty("keep_tests_without_assertions");
    getBooleanProperty("keep_throwing_tests");
    getVersion("maven_required_version");
    getBooleanProperty("merge_existing_tests");
    MockitoRecommendedVersion = getVersion("mockito_recommended_version");
    MockitoMinimumVersionForJdk8 = getVersion("mockito_minimum_version_for_jdk8");
    MockitoMinimumVersionForJdk11 = getVersion("mockito_minimum_version_for_jdk11");
    MockitoMinimumVersionForJdk17 = getVersion("mockito_minimum_version_for_jdk17");
    getProperty("openrewrite_maven_plugin_version");
    getBooleanProperty("output_comments");
    getBooleanProperty("skeleton_tests_fallback");
    getBooleanProperty("skeleton_tests_only");
    getVersion("spring_boot_minimum_version_for_jdk8");
    getVersion("spring_boot_minimum_version_for_jdk11");
    getVersion("spring_boot_minimum_version_for_jdk17");
    getVersion("spring_boot_recommended_version");
    SpringBootTestAutoconfigureRecommendedVersion =
        getVersion("spring_boot_test_autoconfigure_recommended_version");
    getVersion("spring_boot_test_minimum_version");
    getVersion("spring_boot_test_recommended_version");
    getVersion("spring_core_minimum_version_for_jdk8");
    getVersion("spring_core_minimum_version_for_jdk11");
    getVersion("spring_core_minimum_version_for_jdk17");
    getVersion("spring_core_not_supported_above_version");
    getVersion("spring_core_recommended_version");
    getBooleanProperty("spring_integration_tests_enabled");
    getVersion("spring_test_minimum_version");
    getVersion("spring_test_recommended_version");
    getBooleanProperty("stop_on_first_success");
    getVersion("surefire_minimum_version_for_junit_jupiter5");
    getVersion("surefire_minimum_version_for_junit4");
    SurefireRecommendedVersion = getVersion("surefire_recommended_version");
    getBooleanProperty("test_timeout_annotations");
    getBooleanProperty("use_imports");
    // 2 minutes
    parseDuration("120s");
    // These copy the upper bounds assigned above, so they must come after those assignments; the
    // compiler rejects reading a blank final before it is assigned.
    MaximumJUnitVersion = Configuration2.SUPPORTED_UPPER_JUNIT_VERSION;
    JUnitJupiter5Version = Configuration2.SUPPORTED_UPPER_JUNIT_JUPITER5_VERSION;
    // "60s" becomes "PT60s"; the "4m" below becomes "PT4m", which is 240 seconds.
    mediumTimeout = parseDuration("60s"); // 60 seconds
    shortTimeout = parseDuration("20s"); // 20 seconds
    longTimeout = parseDuration("4m"); // 4 minutes
    Paths.get("src/test/java");
    // The JVM's default temporary directory, stored as given with no check that it exists.
    tempDirectory = System.getProperty("java.io.tmpdir");
    // 30 minutes
    extraLongTimeout = parseDuration("30m");
    // user.dir is the directory the JVM was started in, made absolute so later resolution does not
    // depend on how it was written.
    workingDirectory = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
  }

  /**
   * Boolean.parseBoolean is true only for "true" in any letter case, so a missing key or any other
   * text yields false.
   */
  private static boolean getBooleanProperty(String key) {
    return Boolean.parseBoolean(properties.getProperty(key));
  }

  /**
   * LOOSE mode accepts version strings that are not a full major.minor.patch, such as "1.2".
   */
  private static Semver getVersion(String key) {
    return new Semver(properties.getProperty(key), Semver.SemverType.LOOSE);
  }

  /**
   * Returns null when the key is not in the resource.
   */
  private static String getProperty(String key) {
    return properties.getProperty(key);
  }

  /**
   * Only time-based units work after the added prefix: "20s" gives "PT20s", which is 20 seconds,
   * while a day value such as "1d" makes Duration.parse throw DateTimeParseException.
   */
  private static Duration parseDuration(String string) {
    return Duration.parse(new StringBuilder("PT").append(string).toString());
  }

  /**
   * Assigned only in the static block; it is not final because it is declared after the block that
   * sets it.
   */
  private static String diffblueDirectory;
  /**
   * The configured directory is resolved against the given path, then made absolute with "." and
   * ".." removed; for example "/work/proj" with a configured "out" gives "/work/proj/out". If the
   * configured value is itself absolute, Path.resolve returns it unchanged and the argument is
   * ignored.
   */
  public static Path resolveInDiffblueDirectory(Path path) {
    return path.resolve(diffblueDirectory).toAbsolutePath().normalize();
  }

  /**
   * Every member is static, so instances are not needed.
   */
  private Configuration2() {}

  public static final String springIsolationJar;
  /**
   * Thirty minutes, the longest of the four timeouts; shortTimeout, mediumTimeout and longTimeout
   * are 20 seconds, 60 seconds and 4 minutes.
   */
  public static final Duration extraLongTimeout;
  public static final Duration mediumTimeout;
  public static final Duration shortTimeout;
  public static final Duration longTimeout;

  public static final Semver SurefireRecommendedVersion;

  public static final Semver HamcrestRecommendedVersionForJunit4;
  public static final Semver HamcrestRecommendedVersionForJunitJupiter5;
  /**
   * Refer to the same Semver objects as SUPPORTED_UPPER_JUNIT_VERSION and
   * SUPPORTED_UPPER_JUNIT_JUPITER5_VERSION.
   */
  public static final Semver MaximumJUnitVersion;
  public static final Semver JUnitJupiter5Version;
  public static final Semver SUPPORTED_LOWER_JUNIT_VERSION;
  public static final Semver SUPPORTED_UPPER_JUNIT_VERSION;
  public static final Semver SUPPORTED_LOWER_JUNIT4_VERSION;
  public static final Semver SUPPORTED_UPPER_JUNIT4_VERSION;
  public static final Semver SUPPORTED_LOWER_JUNIT_JUPITER5_VERSION;
  public static final Semver SUPPORTED_UPPER_JUNIT_JUPITER5_VERSION;
  public static final Semver MockitoRecommendedVersion;
  public static final Semver MockitoMinimumVersionForJdk8;
  public static final Semver MockitoMinimumVersionForJdk11;
  public static final Semver MockitoMinimumVersionForJdk17;
  public static final Semver DerbyRecommendedVersion;
  public static final Semver H2DbRecommendedVersion;
  public static final Semver HsqldbRecommendedVersion;
  public static final Semver HibernateCoreRecommendedVersion;

  public static final Semver SpringBootTestAutoconfigureRecommendedVersion;
  /**
   * Absolute form of user.dir, taken once when the class is initialized.
   */
  public static final Path workingDirectory;

  public static final String tempDirectory;

  /**
   * Read from its own key and parsed by parseDuration, so the stored value omits the "PT" prefix.
   */
  public static final Duration indexQueryWatchdogResetPeriod;

}
