/*
 * Holds the settings for one run as a mutable object: a set of enabled Feature flags plus typed
 * values for paths, commands, timeouts, mocking and reporting. The FactStore constructor checks
 * that the required facts are present and turns the existing-file behavior and the boolean facts
 * into features. It then copies each remaining value from the store and throws CreationException
 * as soon as a required one is absent. Tests instead start from the private no-argument
 * constructor, usually through buildConfiguration, and chain the with... setters, each of which
 * changes this object and returns it. equals, hashCode and toString work from the field values,
 * and toJSON/fromJSON round-trip the object through a Jackson ObjectMapper set up with Java time
 * and Optional support.
 */
package com.zalviren.cover.commons.configuration;

import static com.zalviren.cover.commons.configuration.CommonsFacts.*;
import static com.zalviren.cover.commons.configuration.Feature.*;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.h.MockitoVersion;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/** Instances of this class represent a configuration. */
public class Configuration {

  /** Instances of this class represent a failed Configuration creation. */
  public static class CreationException extends Exception {}

  /** Generate a simple configuration, suitable for testing */
  @VisibleForTesting
  public static Configuration buildConfiguration(Path workingDirectory, Classpath classpath) {
    // Starts from the private constructor, so every field not set in this chain keeps its declared
    // default: complianceLevel, perMethodTimeouts and the timeouts stay null, and mockingFramework
    // stays null even though MOCKING is enabled. The JaCoCo report paths are made absolute against
    // the JVM's current directory at call time, not against workingDirectory.
    return new Configuration()
        .withEnabled(MOCKING, SANDBOXING, TESTING_FRAMEWORK_JUNIT_JUPITER5)
        .withWorkingDirectory(workingDirectory)
        .withClasspath(classpath)
        .withClassScheme("${CLASS_NAME}AcmeTest")
        .withFuzzingIterations(1000)
        // JaCoCo
        .withJacocoXmlTestReportDiffblue(Paths.get("jacoco-acme.xml").toAbsolutePath())
        .withJacocoXmlTestReportManual(Paths.get("jacoco-manual.xml").toAbsolutePath())
        .withMethodScheme("test${INNER_CLASS_NAME}${METHOD_NAME}");
  }

  /**
   * Starts empty. The FactStore constructor replaces it with a freshly built set, while
   * withEnabled and withoutEnabled change it in place. getFeatures hands out this same set, so a
   * caller that edits it changes this configuration.
   */
  private EnumSet<Feature> features = EnumSet.noneOf(Feature.class);

  /**
   * Required in the FactStore constructor; stays null when built through buildConfiguration unless
   * withAnalyzerServiceIdleTimeout is called.
   */
  private Duration analyzerServiceIdleTimeout;

  /**
   * Set only by the FactStore constructor or withComplianceLevel; null otherwise.
   */
  private ComplianceLevel complianceLevel;

  /**
   * Optional report settings default to empty, so getters return Optional.empty() rather than null
   * when the store has no value.
   */
  private Optional<String> coverReportsProject = Optional.empty();

  /**
   * Required in the FactStore constructor, unlike its Optional neighbours, so a store without a
   * group name fails creation.
   */
  private String coverReportsGroupName;

  private Optional<URI> coverReportsBaseUrl = Optional.empty();

  /**
   * LinkedHashMap keeps insertion order for the test-built default; the FactStore constructor
   * replaces it with the map taken from the store.
   */
  private Map<String, String> environmentVariables = new LinkedHashMap<>();

  /**
   * Zero until set by the FactStore constructor or withFuzzingIterations; buildConfiguration sets
   * 1000.
   */
  private int fuzzingIterations;

  // JaCoCo

  private Optional<String> jacocoCommandDiffblue = Optional.empty();

  /**
   * Both JaCoCo commands are optional and copied as-is from the store, so empty means no command
   * was specified.
   */
  private Optional<String> jacocoCommandManual = Optional.empty();

  /**
   * Optional, whereas the two report paths below are required by the FactStore constructor.
   */
  private Optional<Path> jacocoXmlTestReport = Optional.empty();

  private Path jacocoXmlTestReportDiffblue;

  private Path jacocoXmlTestReportManual;

  /**
   * Starts as a mutable ArrayList because withSandboxAllowedJavaNativeInterfaces clears and
   * refills the list in place instead of replacing it.
   */
  private List<String> sandboxAllowedJavaNativeInterfacePrefixes = new ArrayList<>();

  /**
   * Non-null only when mocking is set up, either by the FactStore constructor when Mockito was
   * detected and mocks were selected, or by withMocksEnabled.
   */
  @Nullable private MockitoVersion mockingFramework;

  /**
   * Replaced by the store's list or by an immutable empty list in the FactStore constructor,
   * depending on whether mocking is set up.
   */
  private List<String> mockPrefixes = new ArrayList<>();

  private List<String> mockStaticClasses = new ArrayList<>();

  /**
   * Required by the FactStore constructor and stored as given, without being made absolute.
   */
  private Path reportFile;

  private List<String> warningsToSuppress = new ArrayList<>();

  // Runtime

  private Path workingDirectory;

  /**
   * Required both as a creation prerequisite and as a copied value in the FactStore constructor.
   */
  private Classpath classpath;

  /**
   * Template strings for generated test names; buildConfiguration uses placeholders such as
   * ${METHOD_NAME} that are filled in elsewhere.
   */
  private String methodScheme;

  private String classScheme;

  private List<String> activeProfiles = new ArrayList<>();

  /**
   * Required by the FactStore constructor; stays null under buildConfiguration unless
   * withPerMethodTimeouts is called.
   */
  private Timeouts perMethodTimeouts;

  // Spring

  private List<String> springConfigurationClasses = new ArrayList<>();

  /**
   * Copied from the store as a whole map; the LinkedHashMap here only matters for configurations
   * built without the store.
   */
  private Map<String, String> systemProperties = new LinkedHashMap<>();

  /**
   * Made absolute by the FactStore constructor, but stored exactly as passed to
   * withTestOutputDirectory.
   */
  private Path testOutputDirectory;

  // Trace

  private Optional<Path> traceDirectory = Optional.empty();

  /**
   * Stays empty unless the store has a validation command; the matching timeout is required
   * regardless.
   */
  private Optional<String> validationCommand = Optional.empty();
  private Duration validationTimeout;

  /**
   * Filled the same way as validationCommand: only when the store has a value, with the timeout
   * always required.
   */
  private Optional<String> preflightTestExecutionCommand = Optional.empty();
  private Duration preflightTestExecutionTimeout;

  // JaCoCo

  @Nullable private String jacocoVersion;

  // Observer plugin

  private MethodSpecification observerMethodSpecification = new MethodSpecification();

  /**
   * Default restart frequency of 50. The FactStore constructor always overwrites it with the
   * store's required value, so only configurations built without the store keep it.
   */
  private int analyzerServiceRestartFrequency = 50;

  /**
   * Leaves every field at its declared initializer, so collections start empty and Optionals
   * empty; buildConfiguration also relies on this.
   */
  private Configuration() {
    // Default constructor required by Jackson for deserialization
  }

  /** Construct a Configuration from a FactStore. */
  @SneakyThrows
  public Configuration(FactStore store) {

    // Check pre-requisites
    if (!store.allHaveValues(SPECIFIED_WORKING_DIRECTORY)) throw new CreationException();
    // Each guard throws before any field is assigned, so a rejected store never yields a partly
    // filled configuration. @SneakyThrows lets the checked CreationException escape the
    // constructor without a throws clause.
    if (!store.allHaveValues(DETECTED_DIFFBLUE_RULES_FILES)) throw new CreationException();
    if (!store.allHaveValues(SELECTED_CLASSPATH)) throw new CreationException();

    // Check that we were able to select a testing framework
    if (!store.allHaveValues(SELECTED_TESTING_FRAMEWORK)) throw new CreationException();

    // Check that SELECTED_REFACTOR_ENABLED has no errors
    if (store.allHaveErrors(SELECTED_REFACTOR_ENABLED)) throw new CreationException();

    // Check for errors in required facts
    if (store.allHaveErrors(SPECIFIED_ENABLE_COVERAGE_REPORTS)) throw new CreationException();

    // Each pair links a boolean fact to the feature it turns on; step 2 below walks this list in
    // order. A fact that is not true for the store, whether false or absent, just leaves its
    // feature off instead of failing creation.
    List<Pair<Fact<Boolean>, Feature>> booleanFeatureMappings =
        Arrays.asList(
            Pair.of(SPECIFIED_COVER_ALL_ENUMS, COVER_ALL_ENUMS),
            Pair.of(SPECIFIED_ENABLE_ANALYZER_SERVICE, ANALYZER_SERVICE),
            Pair.of(SPECIFIED_ENABLE_COVERAGE_REPORTS, COVERAGE_REPORTS),
            Pair.of(SPECIFIED_ENABLE_REPORT, REPORT),
            Pair.of(SPECIFIED_ENABLE_TRACE, TRACE),
            Pair.of(SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES, INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES),
            Pair.of(SPECIFIED_INLINE_ACT_INTO_ASSERT, INLINE_ACT_INTO_ASSERT),
            Pair.of(SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT, INLINE_ARRANGE_INTO_ACT_ASSERT),
            Pair.of(SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES, INLINE_CHAINED_MEMBER_ACCESSES),
            Pair.of(SPECIFIED_INLINE_CONSTRUCTORS, INLINE_CONSTRUCTORS),
            Pair.of(SPECIFIED_INLINE_IMMEDIATE_VALUES, INLINE_IMMEDIATE_VALUES),
            Pair.of(SPECIFIED_JOIN_SIMPLE_TESTS, JOIN_SIMPLE_TESTS),
            Pair.of(SPECIFIED_KEEP_NON_COMPILING_TESTS, KEEP_NON_COMPILING_TESTS),
            Pair.of(SPECIFIED_KEEP_NONDETERMINISTIC_TESTS, KEEP_NONDETERMINISTIC_TESTS),
            Pair.of(SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS, KEEP_TESTS_WITHOUT_ASSERTIONS),
            Pair.of(SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS, KEEP_TESTS_WITH_VIOLATIONS),
            Pair.of(SPECIFIED_KEEP_THROWING_TESTS, KEEP_THROWING_TESTS),
            Pair.of(SPECIFIED_SANDBOXING_ENABLED, SANDBOXING),
            Pair.of(SPECIFIED_SKELETON_TESTS_ONLY, SKELETON_TESTS_ONLY),
            Pair.of(SPECIFIED_SKELETON_TESTS_AS_FALLBACK, SKELETON_TESTS_AS_FALLBACK),
            Pair.of(SPECIFIED_SHOW_SECTION_COMMENTS, SHOW_SECTION_COMMENTS),
            Pair.of(SPECIFIED_SPRING_INTEGRATION_TESTS, SPRING_INTEGRATION_TESTS),
            Pair.of(SPECIFIED_STOP_ON_FIRST_SUCCESS, STOP_ON_FIRST_SUCCESS),
            Pair.of(SELECTED_ENABLE_TEST_VALIDATION, VALIDATION),
            Pair.of(SELECTED_ENABLE_PREFLIGHT_TEST_EXECUTION, PREFLIGHT_ENABLE_TEST_EXECUTION),
            Pair.of(SELECTED_ENABLE_TEST_VERIFICATION, VERIFICATION),
            Pair.of(SELECTED_REFACTOR_ENABLED, REFACTORING));

    // Rebuilds the set from scratch so that only features derived from the store are enabled. The
    // selected testing framework fact yields a Feature directly, which getTestFramework later maps
    // back to a JUnitVersion.
    features = EnumSet.noneOf(Feature.class);

    // 1 - Required facts
    features.add(SELECTED_TESTING_FRAMEWORK.getValue(store).orElseThrow(CreationException::new));
    // A missing existing-file behavior fails creation before the switch runs, so the switch never
    // sees null. MERGE enables MERGE_INTO_EXISTING_TESTS, NOOP enables that plus PLUGIN, and every
    // other value enables nothing.
    switch (SPECIFIED_EXISTING_FILE_BEHAVIOR.getValue(store).orElseThrow(CreationException::new)) {
      case MERGE:
        {
          features.add(Feature.MERGE_INTO_EXISTING_TESTS);
          break;
        }
      case NOOP:
        {
          features.add(Feature.MERGE_INTO_EXISTING_TESTS);
          features.add(Feature.PLUGIN);
          break;
        }
      default:
        break;
    }

    // 2 - Boolean features, best effort
    for (Pair<Fact<Boolean>, Feature> pair : booleanFeatureMappings) {
      // Only a true fact adds its feature. Nothing is removed here, so features added by the
      // required facts above survive this loop.
      if (pair.first.isTrue(store)) {
        features.add(pair.second);
      }
    }

    // 3 - Optionals, best effort
    if (store.allHaveValues(SPECIFIED_VALIDATION_COMMAND)) {
      // Assigned only when the fact has a value; otherwise the field keeps its Optional.empty()
      // initializer.
      validationCommand = SPECIFIED_VALIDATION_COMMAND.getValue(store);
    }

    // Same pattern as the validation command: an absent fact leaves the Optional empty instead of
    // failing creation.
    if (store.allHaveValues(SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND)) {
      preflightTestExecutionCommand = SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND.getValue(store);
    }

    // 4 - Keeping partial tests enables all the keep features
    if (SPECIFIED_KEEP_PARTIAL_TESTS.getValue(store).orElseThrow(CreationException::new)) {
      // Runs after the boolean loop, so it only adds features. With partial tests kept, all five
      // keep features end up enabled even if their own facts were false. With the fact false, the
      // loop's results stand; with the fact absent, creation fails.
      features.addAll(
          Arrays.asList(
              KEEP_NON_COMPILING_TESTS,
              KEEP_NONDETERMINISTIC_TESTS,
              KEEP_TESTS_WITHOUT_ASSERTIONS,
              KEEP_TESTS_WITH_VIOLATIONS,
              KEEP_THROWING_TESTS));
    }

    // Mocks
    if (store.allHaveValues(DETECTED_MOCKITO_FRAMEWORK) && SELECTED_MOCKS_ENABLED.isTrue(store)) {
      // Mocking needs both a detected Mockito framework and mocks selected. Once both hold, the
      // mock class and static class lists become required, and their absence fails creation even
      // though mocking itself was optional.
      features.add(Feature.MOCKING);
      mockingFramework =
          MockitoVersion.of(
              DETECTED_MOCKITO_FRAMEWORK
                  .getValue(store)
                  .orElseThrow(CreationException::new)
                  .getVersion());
      mockPrefixes = SELECTED_MOCK_CLASSES.getValue(store).orElseThrow(CreationException::new);
      mockStaticClasses =
          SELECTED_MOCK_STATIC_CLASSES.getValue(store).orElseThrow(CreationException::new);
    } else {
      // The immutable empty lists mean that code adding to getMockPrefixes() or
      // getMockStaticClasses() on such a configuration gets UnsupportedOperationException.
      mockingFramework = null;
      mockPrefixes = Collections.emptyList();
      mockStaticClasses = Collections.emptyList();
    }

    // Remaining required values
    classpath = SELECTED_CLASSPATH.getValue(store).orElseThrow(CreationException::new);
    // From here on every value wrapped in orElseThrow is required, and creation stops at the first
    // one that is missing. The two Optional assignments below are the only exceptions.
    environmentVariables =
        SPECIFIED_ENVIRONMENT_VARIABLES.getValue(store).orElseThrow(CreationException::new);
    // A relative working directory is resolved against the JVM's current directory, so the stored
    // path no longer depends on where later code runs.
    workingDirectory =
        SPECIFIED_WORKING_DIRECTORY
            .getValue(store)
            .orElseThrow(CreationException::new)
            .toAbsolutePath();
    analyzerServiceIdleTimeout =
        SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT.getValue(store).orElseThrow(CreationException::new);
    complianceLevel = SELECTED_COMPLIANCE_LEVEL.getValue(store).orElseThrow(CreationException::new);
    // Base URL and project are optional and stored as returned by the store; the group name
    // between them is required.
    coverReportsBaseUrl = SPECIFIED_REPORTS_URL.getValue(store);
    coverReportsGroupName =
        SPECIFIED_REPORTS_GROUP_NAME.getValue(store).orElseThrow(CreationException::new);
    coverReportsProject = SPECIFIED_REPORTS_PROJECT.getValue(store);
    fuzzingIterations =
        SPECIFIED_FUZZING_ITERATIONS.getValue(store).orElseThrow(CreationException::new);

    // JaCoCo
    jacocoCommandDiffblue = SPECIFIED_JACOCO_COMMAND_DIFFBLUE.getValue(store);
    jacocoCommandManual = SPECIFIED_JACOCO_COMMAND_MANUAL.getValue(store);
    jacocoXmlTestReport = SPECIFIED_JACOCO_XML_TEST_REPORT.getValue(store);
    // Unlike the two JaCoCo commands and the XML report path above, both per-source XML report
    // paths must be present.
    jacocoXmlTestReportDiffblue =
        SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE.getValue(store).orElseThrow(CreationException::new);
    jacocoXmlTestReportManual =
        SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL.getValue(store).orElseThrow(CreationException::new);

    sandboxAllowedJavaNativeInterfacePrefixes =
        SPECIFIED_ALLOWED_JNI_PREFIXES.getValue(store).orElseThrow(CreationException::new);
    classScheme = SPECIFIED_CLASS_NAME_TEMPLATE.getValue(store).orElseThrow(CreationException::new);
    methodScheme =
        SPECIFIED_METHOD_NAME_TEMPLATE.getValue(store).orElseThrow(CreationException::new);
    perMethodTimeouts =
        SPECIFIED_PER_METHOD_TIMEOUTS.getValue(store).orElseThrow(CreationException::new);
    reportFile = SPECIFIED_REPORT_FILE.getValue(store).orElseThrow(CreationException::new);
    warningsToSuppress =
        SPECIFIED_WARNINGS_TO_SUPPRESS.getValue(store).orElseThrow(CreationException::new);
    activeProfiles =
        SPECIFIED_ACTIVE_SPRING_PROFILES.getValue(store).orElseThrow(CreationException::new);
    springConfigurationClasses =
        SPECIFIED_SPRING_CONFIGURATION_CLASSES.getValue(store).orElseThrow(CreationException::new);
    systemProperties =
        SPECIFIED_SYSTEM_PROPERTIES.getValue(store).orElseThrow(CreationException::new);
    // Made absolute for the same reason as the working directory.
    testOutputDirectory =
        SPECIFIED_TEST_OUTPUT_DIRECTORY
            .getValue(store)
            .orElseThrow(CreationException::new)
            .toAbsolutePath();
    // Optional; empty means no trace directory was specified in the store.
    traceDirectory = SPECIFIED_TRACE_DIRECTORY.getValue(store);
    validationTimeout =
        SPECIFIED_VALIDATION_TIMEOUT.getValue(store).orElseThrow(CreationException::new);
    preflightTestExecutionTimeout =
        SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT.getValue(store).orElseThrow(CreationException::new);
    // Overwrites the declared default of 50 with the store's value, which is required.
    analyzerServiceRestartFrequency =
        SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY
            .getValue(store)
            .orElseThrow(CreationException::new);

    // Only runs when a JaCoCo plugin version was detected, storing the version text as it was
    // originally parsed by Semver. Without it jacocoVersion stays null, which getJacocoVersion
    // passes on to callers.
    if (store.allHaveValues(DETECTED_JACOCO_PLUGIN_VERSION)) {
      jacocoVersion =
          DETECTED_JACOCO_PLUGIN_VERSION
              .getValue(store)
              .map(Semver::getOriginalValue)
              .orElse(null);
    }
    // Required, so the default MethodSpecification from the field initializer never survives
    // construction from a store.
    observerMethodSpecification =
        SPECIFIED_OBSERVER_METHOD_SPECIFICATION
            .getValue(store)
            .orElseThrow(CreationException::new);
  }

  /** Is the given Feature enabled? */
  public boolean isEnabled(Feature feature) {
    // A plain membership test on the current feature set, so it reflects any later changes made
    // through withEnabled, withoutEnabled or the set returned by getFeatures.
    return features.contains(feature);
  }

  /**
   * Returns the live internal set, not a copy.
   */
  public Set<Feature> getFeatures() {
    return features;
  }

  /** Enable the given features. */
  @VisibleForTesting
  public Configuration withEnabled(Feature... features) {
    // Adding a feature that is already enabled has no effect, since the backing collection is a
    // set.
    this.features.addAll(Arrays.asList(features));
    return this;
  }

  /** Disable the given features. */
  @VisibleForTesting
  public Configuration withoutEnabled(Feature... features) {
    // Features that were not enabled are ignored.
    this.features.removeAll(Arrays.asList(features));
    return this;
  }

  /** Returns the ComplianceLevel for a given configuration. */
  public ComplianceLevel getComplianceLevel() {
    return complianceLevel;
  }

  @VisibleForTesting
  public Configuration withComplianceLevel(ComplianceLevel complianceLevel) {
    this.complianceLevel = complianceLevel;
    return this;
  }

  /** Retrieve the number of fuzzing iterations. */
  public int getFuzzingIterations() {
    return fuzzingIterations;
  }

  @VisibleForTesting
  public Configuration withFuzzingIterations(int fuzzingIterations) {
    this.fuzzingIterations = fuzzingIterations;
    return this;
  }

  /** Retrieve the command to run to obtain coverage of the generated tests. */
  public Optional<String> getJacocoCommandDiffblue() {
    return jacocoCommandDiffblue;
  }

  /** Retrieve the command to run to obtain manual coverage. */
  public Optional<String> getJacocoCommandManual() {
    return jacocoCommandManual;
  }

  /** Retrieve the jacoco xml test report path. */
  public Optional<Path> getJacocoXmlTestReport() {
    return jacocoXmlTestReport;
  }

  /**
   * Always holds a value after the FactStore constructor, because this path is required there.
   */
  public Path getJacocoXmlTestReportDiffblue() {
    return jacocoXmlTestReportDiffblue;
  }

  @VisibleForTesting
  public Configuration withJacocoXmlTestReportDiffblue(Path jacocoXmlTestReportDiffblue) {
    this.jacocoXmlTestReportDiffblue = jacocoXmlTestReportDiffblue;
    return this;
  }

  public Path getJacocoXmlTestReportManual() {
    return jacocoXmlTestReportManual;
  }

  @VisibleForTesting
  public Configuration withJacocoXmlTestReportManual(Path jacocoXmlTestReportManual) {
    this.jacocoXmlTestReportManual = jacocoXmlTestReportManual;
    return this;
  }

  /**
   * Returns the internal list itself, so edits by the caller are seen by this configuration.
   */
  public List<String> getSandboxAllowedJavaNativeInterfacePrefixes() {
    return sandboxAllowedJavaNativeInterfacePrefixes;
  }

  @VisibleForTesting
  public Configuration withSandboxAllowedJavaNativeInterfaces(List<String> prefixes) {
    // Clears and refills the list the field already holds instead of replacing it, so the caller's
    // list is copied element by element and later changes to it are not seen here. After the
    // FactStore constructor the list cleared is the one taken from the store.
    sandboxAllowedJavaNativeInterfacePrefixes.clear();
    sandboxAllowedJavaNativeInterfacePrefixes.addAll(prefixes);
    return this;
  }

  @JsonIgnore
  public JUnitVersion getTestFramework() {
    // Checks JUnit 4.7–4.12 first, so if both JUnit 4 features are enabled that one wins. When
    // neither is enabled the result is Jupiter 5, even if no framework feature is set. @JsonIgnore
    // keeps this derived value out of the JSON.
    if (isEnabled(TESTING_FRAMEWORK_JUNIT4_7_TO_12)) {
      return JUnitVersion.JUnit4point7to12;
    }
    if (isEnabled(TESTING_FRAMEWORK_JUNIT4_13)) {
      return JUnitVersion.JUnit4point13;
    }
    return JUnitVersion.JUnitJupiter5;
  }

  /** Enables the mocking framework to be used when writing tests. */
  @VisibleForTesting
  public Configuration withMocksEnabled(
      MockitoVersion version, List<String> prefixes, List<String> staticClasses) {
    // Stores the given lists by reference rather than copying them. Unlike the FactStore
    // constructor, it does not check that the version is non-null.
    features.add(MOCKING);
    this.mockingFramework = version;
    this.mockPrefixes = prefixes;
    this.mockStaticClasses = staticClasses;
    return this;
  }

  @Nullable
  public MockitoVersion getMockingFramework() {
    // Null whenever mocking was not set up, even in the buildConfiguration case where MOCKING is
    // enabled.
    return mockingFramework;
  }

  /** Returns a list of prefixes of classes that we want to mock. */
  public List<String> getMockPrefixes() {
    return mockPrefixes;
  }

  /** Returns fully qualified names of classes that should be mocked in static mode. */
  public List<String> getMockStaticClasses() {
    return mockStaticClasses;
  }

  /** Retrieve root directory for the process. */
  public Path getWorkingDirectory() {
    return workingDirectory;
  }

  /** Retrieve class scheme to use in generated test classes. */
  public String getClassScheme() {
    return classScheme;
  }

  /** Retrieve method scheme to use in generated test classes. */
  public String getMethodScheme() {
    return methodScheme;
  }

  /** Retrieve active profiles to use for Spring. */
  public List<String> getActiveProfiles() {
    return activeProfiles;
  }

  /** Retrieve timeout for each method. */
  public Timeouts getPerMethodTimeouts() {
    return perMethodTimeouts;
  }

  @VisibleForTesting
  public Configuration withWorkingDirectory(Path workingDirectory) {
    // Makes the path absolute, matching what the FactStore constructor does.
    this.workingDirectory = workingDirectory.toAbsolutePath();
    return this;
  }

  @VisibleForTesting
  public Configuration withAnalyzerServiceIdleTimeout(Duration analyzerServiceIdleTimeout) {
    this.analyzerServiceIdleTimeout = analyzerServiceIdleTimeout;
    return this;
  }

  @VisibleForTesting
  public Configuration withAnalyzerServiceRestartFrequency(int analyzerServiceRestartFrequency) {
    this.analyzerServiceRestartFrequency = analyzerServiceRestartFrequency;
    return this;
  }

  /** Retrieve classpath. */
  public Classpath getClasspath() {
    return classpath;
  }

  @VisibleForTesting
  public Configuration withClasspath(Classpath classpath) {
    this.classpath = classpath;
    return this;
  }

  /** Retrieve base URL for the reports site. */
  public Optional<URI> getCoverReportsBaseUrl() {
    return coverReportsBaseUrl;
  }

  @VisibleForTesting
  public Configuration withCoverReportsBaseUrl(Optional<URI> coverReportsBaseUrl) {
    this.coverReportsBaseUrl = coverReportsBaseUrl;
    return this;
  }

  /** retrieve project under which reports are stored. */
  public Optional<String> getCoverReportsProject() {
    return coverReportsProject;
  }

  /** retrieve group name under which reports are stored. */
  public String getCoverReportsGroupName() {
    return coverReportsGroupName;
  }

  @VisibleForTesting
  public Configuration withCoverReportsGroupName(String groupName) {
    this.coverReportsGroupName = groupName;
    return this;
  }

  @VisibleForTesting
  public Configuration withClassScheme(String classScheme) {
    this.classScheme = classScheme;
    return this;
  }

  @VisibleForTesting
  public Configuration withMethodScheme(String methodScheme) {
    this.methodScheme = methodScheme;
    return this;
  }

  @VisibleForTesting
  public Configuration withPerMethodTimeouts(Timeouts perMethodTimeouts) {
    this.perMethodTimeouts = perMethodTimeouts;
    return this;
  }

  @VisibleForTesting
  public Configuration withMockPrefixes(List<String> mockPrefixes) {
    this.mockPrefixes = mockPrefixes;
    return this;
  }

  @VisibleForTesting
  public Configuration withMockStaticClasses(List<String> mockStaticClasses) {
    this.mockStaticClasses = mockStaticClasses;
    return this;
  }

  @VisibleForTesting
  public Configuration withActiveProfiles(List<String> activeProfiles) {
    this.activeProfiles = activeProfiles;
    return this;
  }

  @VisibleForTesting
  public Configuration withSpringConfigurationClasses(List<String> springConfigurationClasses) {
    this.springConfigurationClasses = springConfigurationClasses;
    return this;
  }

  @VisibleForTesting
  public Configuration withWarningsToSuppress(List<String> warningsToSuppress) {
    this.warningsToSuppress = warningsToSuppress;
    return this;
  }

  @VisibleForTesting
  public Configuration withTestOutputDirectory(Path testOutputDirectory) {
    this.testOutputDirectory = testOutputDirectory;
    return this;
  }

  @VisibleForTesting
  public Configuration withValidationCommand(String validationCommand) {
    // Wraps the command with Optional.of, so passing null throws NullPointerException rather than
    // clearing the command.
    this.validationCommand = Optional.of(validationCommand);
    return this;
  }

  @VisibleForTesting
  public Configuration withValidationTimeout(Duration timeout) {
    this.validationTimeout = timeout;
    return this;
  }

  /** Retrieve the warnings to suppress. */
  public List<String> getWarningsToSuppress() {
    return warningsToSuppress;
  }

  /** Retrieve the idle timeout of the analyzer service. */
  public Duration getAnalyzerServiceIdleTimeout() {
    return analyzerServiceIdleTimeout;
  }

  /** Retrieve the restart frequency of the analyzer service. */
  public int getAnalyzerServiceRestartFrequency() {
    return analyzerServiceRestartFrequency;
  }

  /** Retrieve path to the report file. */
  public Path getReportFile() {
    return reportFile;
  }

  @VisibleForTesting
  public Configuration withReportFile(Path reportFile) {
    this.reportFile = reportFile;
    return this;
  }

  /** Return the list of Spring configuration classes. */
  public List<String> getSpringConfigurationClasses() {
    return springConfigurationClasses;
  }

  /** Return the system properties, in the format: {@code <key, value>}. */
  public Map<String, String> getSystemProperties() {
    return systemProperties;
  }

  public Path getTestOutputDirectory() {
    return testOutputDirectory;
  }

  @VisibleForTesting
  public Configuration withTraceDirectory(Path traceDirectory) {
    // Like withValidationCommand, a null argument throws rather than emptying the Optional.
    this.traceDirectory = Optional.of(traceDirectory);
    return this;
  }

  /** Retrieve path to directory into which the trace files are generated. */
  public Optional<Path> getTraceDirectory() {
    return traceDirectory;
  }

  /** Return the environment variables, in the format: {@code <key, value>}. */
  public Map<String, String> getEnvironmentVariables() {
    return environmentVariables;
  }

  /** Retrieve command to run on tests. */
  public Optional<String> getValidationCommand() {
    return validationCommand;
  }

  /**
   * Empty unless the store had a preflight command; set by no with-method.
   */
  public Optional<String> getPreflightTestExecutionCommand() {
    return preflightTestExecutionCommand;
  }

  /** Retrieve timeout for validation command. */
  public Duration getValidationTimeout() {
    return validationTimeout;
  }

  /**
   * Required by the FactStore constructor; null for configurations built only through
   * buildConfiguration.
   */
  public Duration getPreflightTestExecutionTimeout() {
    return preflightTestExecutionTimeout;
  }

  /** Retrieve JaCoCo version or null if it was not detected. */
  @Nullable
  public String getJacocoVersion() {
    return jacocoVersion;
  }

  /** Retrieve the observer method specification. */
  public MethodSpecification getObserverMethodSpecification() {
    return observerMethodSpecification;
  }

  @VisibleForTesting
  public Configuration withObserverMethodSpecification(MethodSpecification specification) {
    this.observerMethodSpecification = specification;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    // The exact-class check means a subclass instance never equals a Configuration, even with
    // identical fields.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Configuration that = (Configuration) o;
    // mockingFramework is compared with ==, while every other field goes through Objects.equals,
    // which boxes the int fields before comparing them. Collections are compared by content, so
    // two configurations with lists holding the same elements in the same order are equal.
    return Objects.equals(features, that.features)
        && Objects.equals(analyzerServiceIdleTimeout, that.analyzerServiceIdleTimeout)
        && Objects.equals(coverReportsBaseUrl, that.coverReportsBaseUrl)
        && Objects.equals(coverReportsGroupName, that.coverReportsGroupName)
        && Objects.equals(coverReportsProject, that.coverReportsProject)
        && Objects.equals(environmentVariables, that.environmentVariables)
        && Objects.equals(complianceLevel, that.complianceLevel)
        && Objects.equals(fuzzingIterations, that.fuzzingIterations)
        && Objects.equals(jacocoCommandDiffblue, that.jacocoCommandDiffblue)
        && Objects.equals(jacocoCommandManual, that.jacocoCommandManual)
        && Objects.equals(jacocoXmlTestReport, that.jacocoXmlTestReport)
        && Objects.equals(jacocoXmlTestReportDiffblue, that.jacocoXmlTestReportDiffblue)
        && Objects.equals(jacocoXmlTestReportManual, that.jacocoXmlTestReportManual)
        && Objects.equals(
            sandboxAllowedJavaNativeInterfacePrefixes,
            that.sandboxAllowedJavaNativeInterfacePrefixes)
        && mockingFramework == that.mockingFramework
        && Objects.equals(mockPrefixes, that.mockPrefixes)
        && Objects.equals(mockStaticClasses, that.mockStaticClasses)
        && Objects.equals(warningsToSuppress, that.warningsToSuppress)
        && Objects.equals(workingDirectory, that.workingDirectory)
        && Objects.equals(classpath, that.classpath)
        && Objects.equals(classScheme, that.classScheme)
        && Objects.equals(methodScheme, that.methodScheme)
        && Objects.equals(perMethodTimeouts, that.perMethodTimeouts)
        && Objects.equals(activeProfiles, that.activeProfiles)
        && Objects.equals(reportFile, that.reportFile)
        && Objects.equals(springConfigurationClasses, that.springConfigurationClasses)
        && Objects.equals(systemProperties, that.systemProperties)
        && Objects.equals(testOutputDirectory, that.testOutputDirectory)
        && Objects.equals(validationCommand, that.validationCommand)
        && Objects.equals(validationTimeout, that.validationTimeout)
        && Objects.equals(traceDirectory, that.traceDirectory)
        && Objects.equals(preflightTestExecutionCommand, that.preflightTestExecutionCommand)
        && Objects.equals(preflightTestExecutionTimeout, that.preflightTestExecutionTimeout)
        && Objects.equals(jacocoVersion, that.jacocoVersion)
        && Objects.equals(observerMethodSpecification, that.observerMethodSpecification)
        && Objects.equals(analyzerServiceRestartFrequency, that.analyzerServiceRestartFrequency);
  }

  @Override
  public int hashCode() {
    // Every field hashed here is also compared by equals, so equal configurations get equal
    // hashes. The hash covers the mutable feature set and lists, so changing them after the object
    // is stored in a hash-based collection changes its hash.
    return Objects.hash(
        features,
        analyzerServiceIdleTimeout,
        coverReportsBaseUrl,
        coverReportsGroupName,
        coverReportsProject,
        environmentVariables,
        complianceLevel,
        fuzzingIterations,
        jacocoCommandDiffblue,
        jacocoCommandManual,
        jacocoXmlTestReport,
        jacocoXmlTestReportDiffblue,
        jacocoXmlTestReportManual,
        sandboxAllowedJavaNativeInterfacePrefixes,
        mockingFramework,
        mockPrefixes,
        mockStaticClasses,
        warningsToSuppress,
        workingDirectory,
        classpath,
        perMethodTimeouts,
        reportFile,
        activeProfiles,
        springConfigurationClasses,
        systemProperties,
        testOutputDirectory,
        validationCommand,
        validationTimeout,
        jacocoVersion,
        observerMethodSpecification,
        analyzerServiceRestartFrequency);
  }

  @Override
  public String toString() {
    // Writes one field per line with the platform line separator. mockPrefixes is printed under
    // the label mockClasses.
    StringBuilder builder = new StringBuilder();
    String ls = System.lineSeparator();
    builder.append("Configuration: ").append(ls);
    builder.append(" features=").append(features).append(ls);
    builder.append(" analyzerServiceIdleTimeout=").append(analyzerServiceIdleTimeout).append(ls);
    builder.append(" coverReportsBaseUrl=").append(coverReportsBaseUrl).append(ls);
    builder.append(" coverReportsGroupName=").append(coverReportsGroupName).append(ls);
    builder.append(" coverReportsProject=").append(coverReportsProject).append(ls);
    builder.append(" environmentVariables=").append(environmentVariables).append(ls);
    builder.append(" complianceLevel=").append(complianceLevel).append(ls);
    builder.append(" fuzzingIterations=").append(fuzzingIterations).append(ls);
    builder.append(" jacocoCommandDiffblue=").append(jacocoCommandDiffblue).append(ls);
    builder.append(" jacocoCommandManual=").append(jacocoCommandManual).append(ls);
    builder.append(" jacocoXmlTestReport=").append(jacocoXmlTestReport).append(ls);
    builder
        .append(" jacocoXmlTestReportDiffblue=")
        .append(jacocoXmlTestReportDiffblue)
        .append(ls);
    builder
        .append(" jacocoXmlTestReportManual=")
        .append(jacocoXmlTestReportManual)
        .append(ls);
    builder
        .append(" sandboxAllowedJavaNativeInterfacePrefixes=")
        .append(sandboxAllowedJavaNativeInterfacePrefixes)
        .append(ls);
    builder.append(" mockingFramework=").append(mockingFramework).append(ls);
    builder.append(" mockClasses=").append(mockPrefixes).append(ls);
    builder.append(" mockStaticClasses=").append(mockStaticClasses).append(ls);
    builder.append(" workingDirectory=").append(workingDirectory).append(ls);
    builder.append(" classpath=").append(classpath).append(ls);
    builder.append(" warningsToSuppress=").append(warningsToSuppress).append(ls);
    builder.append(" perMethodTimeouts=").append(perMethodTimeouts).append(ls);
    builder.append(" reportFile=").append(reportFile).append(ls);
    builder.append(" activeProfiles=").append(activeProfiles).append(ls);
    builder.append(" classScheme=").append(classScheme).append(ls);
    builder.append(" methodScheme=").append(methodScheme).append(ls);
    builder
        .append(" springConfigurationClasses=")
        .append(springConfigurationClasses)
        .append(ls);
    builder.append(" testOutputDirectory=").append(testOutputDirectory).append(ls);
    builder.append(" validationCommand=").append(validationCommand).append(ls);
    builder.append(" validationTimeout=").append(validationTimeout).append(ls);
    builder.append(" jacocoVersion=").append(jacocoVersion).append(ls);
    builder
        .append(" observerMethodSpecification=")
        .append(observerMethodSpecification)
        .append(ls);
    builder.append(" analyzerServiceRestartFrequency=").append(analyzerServiceRestartFrequency).append(ls);
    return builder.toString();
  }

  /**
   * JavaTimeModule handles the Duration fields and Jdk8Module handles the Optional ones. Jackson
   * builds the JSON from the public getters, which is why getTestFramework is excluded. A
   * JsonProcessingException is rethrown inside a BaseException carrying an UnexpectedMessage.
   */
  public String toJSON() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new JavaTimeModule());
    mapper.registerModule(new Jdk8Module());
    try {
      return mapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new BaseException(
          new UnexpectedMessage("Cannot serialize the Configuration object", e));
    }
  }

  @SneakyThrows
  public static Configuration fromJSON(String json) {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new JavaTimeModule());
    mapper.registerModule(new Jdk8Module());
    try {
      return mapper.readValue(json, Configuration.class);
    } catch (JsonProcessingException e) {
      throw new IOException("Cannot deserialize the Configuration object", e);
    }
  }
}
