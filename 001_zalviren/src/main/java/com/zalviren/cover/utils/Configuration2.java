/*
 * Loads a bundled properties resource once, when the class is first initialised, and exposes its
 * entries as public static final constants typed as booleans, strings, semantic versions,
 * durations and paths. Three private helpers convert the raw property text. Every constant is
 * computed in declaration order during class initialisation, so a field may only read fields
 * declared above it. A few durations come from literal text rather than properties, and the
 * remaining members capture JVM system properties or resolve paths. Any load or parse failure
 * surfaces as a class initialisation error on first access to any member.
 */
package com.zalviren.cover.utils;

import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

/**
 * This class provides the default configuration from `default-configuration.properties`.
 */
public class Configuration2 {
  /**
   * Private constructor: the class only holds static state and is never instantiated.
   */
  private Configuration2() {}

  /**
   * Must stay declared above the static block and every field below, because static initialisers
   * run in textual order and each later field reads this object.
   */
  private static final Properties properties = new Properties();

  static {
    // The resource is looked up through the class loader, so the name is relative to the classpath
    // root with no leading slash; try-with-resources closes the stream once loading ends.
    try (InputStream stream = Configuration2.class.getClassLoader().getResourceAsStream(
        "default-configuration.properties")) {
      properties.load(stream);
    } catch (IOException e) {
      // Throwing from a static initialiser makes the first access to the class fail with
      // ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
      throw new IllegalStateException("Cannot load resource default-configuration.properties", e);
    }
  }

  /**
   * Boolean.parseBoolean yields true only for "true" in any letter case; an absent key gives null
   * and thus false, as does any other text such as "yes" or "1".
   */
  private static boolean getBoolean(String key) {
    return Boolean.parseBoolean(properties.getProperty(key));
  }

  /**
   * LOOSE parsing accepts versions that strict semantic versioning rejects, for example "1.2" with
   * no patch part.
   */
  private static Semver getSemver(String key) {
    return new Semver(properties.getProperty(key), Semver.SemverType.LOOSE);
  }

  /**
   * The argument is the duration text itself, not a property key. "PT" is prefixed and
   * Duration.parse accepts lower-case unit letters, so "30m" becomes PT30M, thirty minutes, and
   * "120s" becomes two minutes. Text not in that form throws DateTimeParseException during class
   * initialisation.
   */
  private static Duration getDuration(String key) {
    return Duration.parse("PT" + key);
  }

  ///// Boolean values /////

  public static final boolean addAssertionComments = getBoolean("add_assertion_comments");

  /**
   * Every boolean flag here is false when its key is missing from the resource, so adding a flag
   * needs no default elsewhere.
   */
  public static final boolean coverAllEnums = getBoolean("cover_all_enums");

  public static final boolean enableDummyTest = getBoolean("enable_dummy_test");

  public static final boolean enableJoinSimpleTests = getBoolean("enable_join_simple_tests");

  public static final boolean enableMocks = getBoolean("enable_mocks");

  public static final boolean enablePreflightTestExecution = getBoolean("enable_preflight_test_execution");

  public static final boolean enableSandboxing = getBoolean("enable_sandboxing");

  public static final boolean enableTestValidation = getBoolean("enable_test_validation");

  public static final boolean enableTestVerification = getBoolean("enable_test_verification");

  public static final boolean enableTrace = getBoolean("enable_trace");

  public static final boolean includeDependentModules = getBoolean("include_dependent_modules");

  public static final boolean inlineActIntoAssert = getBoolean("inline_act_into_assert");

  public static final boolean inlineArrangeIntoActAssert = getBoolean("inline_arrange_into_act_assert");

  public static final boolean inlineChainedMemberAccesses = getBoolean("inline_chained_member_accesses");

  public static final boolean inlineConstants = getBoolean("inline_constants");

  public static final boolean inlineConstructors = getBoolean("inline_constructors");

  public static final boolean keepNonCompilingTests = getBoolean("keep_non_compiling_tests");

  public static final boolean keepNondeterministicTests = getBoolean("keep_nondeterministic_tests");

  public static final boolean keepPartialTests = getBoolean("keep_partial_tests");

  public static final boolean keepTestsWithViolations = getBoolean("keep_tests_with_violations");

  public static final boolean keepTestsWithoutAssertions = getBoolean("keep_tests_without_assertions");

  public static final boolean keepThrowingTests = getBoolean("keep_throwing_tests");

  public static final boolean mergeExistingTests = getBoolean("merge_existing_tests");

  public static final boolean outputComments = getBoolean("output_comments");

  public static final boolean skeletonTestsFallback = getBoolean("skeleton_tests_fallback");

  public static final boolean skeletonTestsOnly = getBoolean("skeleton_tests_only");

  public static final boolean springIntegrationTestsEnabled = getBoolean("spring_integration_tests_enabled");

  public static final boolean stopOnFirstSuccess = getBoolean("stop_on_first_success");

  public static final boolean testTimeoutAnnotations =
      getBoolean("test_timeout_annotations");

  public static final boolean useImports = getBoolean("use_imports");

  ///// String values /////

  public static final String agentJar = properties.getProperty("diffblue_agent_jar_property");

  /**
   * String values are the raw property text; getProperty returns null for a missing key.
   */
  public static final String assertionSuggestionJar = properties.getProperty("diffblue_assertion_suggestion_jar_property");

  /**
   * Read by the two report paths and by the resolving utility method further down, so it must stay
   * declared before those fields.
   */
  public static final String diffblueDirectory = properties.getProperty("diffblue_directory");

  public static final String diffbluePatchFilename = properties.getProperty("diffblue_patch_envvar");

  public static final String diffblueReportFilename = properties.getProperty("diffblue_report_file");

  public static final String diffblueSelectedTestsFilename = properties.getProperty("diffblue_selected_tests_file");

  public static final String springIsolationJar = properties.getProperty("diffblue_spring_isolation_jar_property");

  public static final String javaHomeEnvvar = properties.getProperty("java_home_envvar");

  ///// Version values /////

  public static final Semver derbyRecommendedVersion = getSemver("derby_recommended_version");

  /**
   * Versions are parsed eagerly, so a malformed value in the resource stops class initialisation
   * rather than failing at the point of use.
   */
  public static final Semver gradleRequiredVersion = getSemver("gradle_required_version");

  public static final Semver gradleRequiredVersionForJava11 = getSemver("gradle_required_version_for_java_11");

  public static final Semver gradleRequiredVersionForJava17 = getSemver("gradle_required_version_for_java_17");

  public static final Semver hamcrestMinimumVersionForJunit4_9AndAbove = getSemver("hamcrest_minimum_version_for_junit4_9_and_above");

  public static final Semver hamcrestMinimumVersionForJunitJupiter5 = getSemver("hamcrest_minimum_version_for_junit_jupiter5");

  public static final Semver hamcrestRecommendedVersionForJunit4_8_2AndBelow = getSemver("hamcrest_recommended_version_for_junit4_8_2_and_below");

  public static final Semver hamcrestRecommendedVersionForJunitJupiter5 = getSemver("hamcrest_recommended_version_for_junit_jupiter5");

  /**
   * Unlike the Semver fields, this reads the property value first and hands it to getDuration, so
   * the stored text must omit the "PT" prefix, as in "5m".
   */
  public static final Duration indexQueryWatchdogResetPeriod = getDuration(properties.getProperty("index_query_watchdog_reset_period"));

  public static final Semver jacocoMavenPluginMinimumVersionForJdk8 = getSemver("jacoco_maven_plugin_minimum_version_for_jdk8");

  public static final Semver jacocoMavenPluginMinimumVersionForJdk11 = getSemver("jacoco_maven_plugin_minimum_version_for_jdk11");

  public static final Semver jacocoMavenPluginMinimumVersionForJdk17 = getSemver("jacoco_maven_plugin_minimum_version_for_jdk17");

  /**
   * Resolves the configured report file name against the directory field above. The result stays
   * relative if that directory value is relative, and a report name that is itself absolute
   * replaces the directory entirely.
   */
  public static final Path jacocoDiffblueXmlReportPath =
      Paths.get(diffblueDirectory).resolve(properties.getProperty("jacoco_xml_test_report_diffblue"));

  public static final Path jacocoManualXmlReportPath =
      Paths.get(diffblueDirectory).resolve(properties.getProperty("jacoco_xml_test_report_manual"));

  public static final Semver junit4_13SupportedLowerVersion = getSemver("junit4_13_supported_lower_version");

  public static final Semver junit4_13SupportedUpperVersion = getSemver("junit4_13_supported_upper_version");

  public static final Semver junit4SupportedLowerVersion = getSemver("junit4_supported_lower_version");

  public static final Semver junit4SupportedUpperVersion = getSemver("junit4_supported_upper_version");

  public static final Semver junitJupiter5SupportedLowerVersion = getSemver("junit_jupiter5_supported_lower_version");

  public static final Semver junitJupiter5SupportedUpperVersion = getSemver("junit_jupiter5_supported_upper_version");

  public static final Semver h2RecommendedVersion = getSemver("h2_recommended_version");

  public static final Semver hibernateCoreRecommendedVersion = getSemver("hibernate_core_recommended_version");

  public static final Semver hsqldbRecommendedVersion = getSemver("hsqldb_recommended_version");

  public static final Semver mavenRequiredVersion = getSemver("maven_required_version");

  public static final Semver mockitoRecommendedVersion = getSemver("mockito_recommended_version");

  public static final Semver mockitoMinimumVersionForJdk8 = getSemver("mockito_minimum_version_for_jdk8");

  public static final Semver mockitoMinimumVersionForJdk11 = getSemver("mockito_minimum_version_for_jdk11");

  public static final Semver mockitoMinimumVersionForJdk17 = getSemver("mockito_minimum_version_for_jdk17");

  /**
   * Kept as a plain String, so no semantic-version parsing or validation is applied.
   */
  public static final String openRewriteMavenPluginVersion =
      properties.getProperty("openrewrite_maven_plugin_version");

  public static final Semver springBootMinimumVersionForJdk8 = getSemver("spring_boot_minimum_version_for_jdk8");

  public static final Semver springBootMinimumVersionForJdk11 = getSemver("spring_boot_minimum_version_for_jdk11");

  public static final Semver springBootMinimumVersionForJdk17 = getSemver("spring_boot_minimum_version_for_jdk17");

  public static final Semver springBootRecommendedVersion = getSemver("spring_boot_recommended_version");

  public static final Semver springBootTestAutoconfigureRecommendedVersion = getSemver("spring_boot_test_autoconfigure_recommended_version");

  public static final Semver springBootTestMinimumVersion = getSemver("spring_boot_test_minimum_version");

  public static final Semver springBootTestRecommendedVersion = getSemver("spring_boot_test_recommended_version");

  public static final Semver springCoreMinimumVersionForJdk8 = getSemver("spring_core_minimum_version_for_jdk8");

  public static final Semver springCoreMinimumVersionForJdk11 = getSemver("spring_core_minimum_version_for_jdk11");

  public static final Semver springCoreMinimumVersionForJdk17 = getSemver("spring_core_minimum_version_for_jdk17");

  public static final Semver springCoreNotSupportedAboveVersion = getSemver("spring_core_not_supported_above_version");

  public static final Semver springCoreRecommendedVersion = getSemver("spring_core_recommended_version");

  public static final Semver springTestMinimumVersion = getSemver("spring_test_minimum_version");

  public static final Semver springTestRecommendedVersion = getSemver("spring_test_recommended_version");

  public static final Semver surefireMinimumVersionForJunitJupiter5 = getSemver("surefire_minimum_version_for_junit_jupiter5");

  public static final Semver surefireMinimumVersionForJunit4 = getSemver("surefire_minimum_version_for_junit4");

  public static final Semver surefireRecommendedVersion = getSemver("surefire_recommended_version");

  ///// Derived Version values /////

  public static final Semver latestJunit4Version = junit4_13SupportedUpperVersion;

  /**
   * Both derived fields are aliases of the upper supported bounds above, sharing the same Semver
   * objects rather than holding separate values.
   */
  public static final Semver latestJunitJupiter5Version = junitJupiter5SupportedUpperVersion;

  ///// Numeric values /////

  public static final Duration halfHourTimeout = getDuration("30m");

  /**
   * Despite the name, "60s" parses to sixty seconds, equal to one minute; likewise "120s" below is
   * two minutes.
   */
  public static final Duration minuteTimeout = getDuration("60s");

  public static final Duration twentySecondsTimeout = getDuration("20s");

  public static final Duration fourMinutesTimeout = getDuration("4m");

  public static final Duration twoMinuteTimeout = getDuration("120s");

  ///// Utilities /////

  /**
   * This method resolves `diffblueDirectory` against `path` and makes the result absolute and
   * normalized.
   */
  public static Path resolveInDiffblueDirectory(Path path) {
    // The directory value is resolved against the argument. With path /work/proj and a relative
    // directory "out/../rep", the result is /work/proj/rep once normalize removes the ".."
    // segment. If the directory value is absolute, resolve returns it unchanged and the argument
    // is ignored.
    return path.resolve(diffblueDirectory).toAbsolutePath().normalize();
  }

  /**
   * Relative path, so it is interpreted against the process working directory whenever it is used,
   * not fixed here.
   */
  public static final Path testSourcesRoot = Paths.get("src/test/java");

  /**
   * Raw value of the java.io.tmpdir system property, read once at class initialisation.
   */
  public static final String tempDirectory =
      System.getProperty("java.io.tmpdir");

  /**
   * Captures user.dir once and made absolute; a later change to that property is not reflected
   * here.
   */
  public static final Path workingDirectory =
      Paths.get(System.getProperty("user.dir")).toAbsolutePath();
}
