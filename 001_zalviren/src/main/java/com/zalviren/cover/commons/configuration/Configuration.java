/*
 * Gathers the settings that drive test writing into one mutable object, built either from a
 * FactStore or from defaults plus fluent with-methods. The FactStore constructor first checks that
 * the facts it needs are present. It then turns boolean facts and a few derived choices into a set
 * of Feature flags and copies the remaining values into fields, throwing CreationException when a
 * required value is missing. Both paths fill the same fields, and with-methods change this
 * instance in place and return it, so a configuration handed to other code is not a snapshot. The
 * JSON methods round-trip the object through Jackson with the Java time and Optional modules
 * registered.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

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

/**
 * Holds the features and settings used for writing tests.
 */
public class Configuration {
    /**
     * Enabled flags. isEnabled, getFeatures and getTestFramework all read this one set. The
     * FactStore constructor resets it before filling it.
     */
    private EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
    private Duration analyzerServiceIdleTimeout;
    private ComplianceLevel complianceLevel;
    /**
     * The Optional-typed fields start empty, so a configuration built without facts never holds
     * null in them; the FactStore constructor replaces each with whatever Optional its fact
     * returns.
     */
    private Optional<String> coverReportsProject = Optional.empty();
    private String coverReportsGroupName;
    private Optional<URI> coverReportsBaseUrl = Optional.empty();
    /**
     * The initial LinkedHashMap matters only on the no-argument path; the FactStore constructor
     * replaces it with the map the fact supplies.
     */
    private Map<String, String> environmentVariables = new LinkedHashMap<>();
    private int fuzzingIterations;
    private Optional<String> jacocoCommandDiffblue = Optional.empty();
    private Optional<String> jacocoCommandManual = Optional.empty();
    private Optional<Path> jacocoXmlTestReport = Optional.empty();
    private Path jacocoXmlTestReportDiffblue;
    private Path jacocoXmlTestReportManual;
    /**
     * withSandboxAllowedJavaNativeInterfaces refills this list in place rather than swapping the
     * reference.
     */
    private List<String> sandboxAllowedJavaNativeInterfacePrefixes = new ArrayList<>();
    /**
     * Null whenever mocking was not set up, either from facts or through withMocksEnabled, so
     * callers must check before use.
     */
    @Nullable private MockitoVersion mockingFramework;
    private List<String> mockPrefixes = new ArrayList<>();
    private List<String> mockStaticClasses = new ArrayList<>();
    private Path reportFile;
    private List<String> warningsToSuppress = new ArrayList<>();
    private Path workingDirectory;
    private Classpath classpath;
    private String methodScheme;
    private String classScheme;
    private List<String> activeProfiles = new ArrayList<>();
    private Timeouts perMethodTimeouts;
    private List<String> springConfigurationClasses = new ArrayList<>();
    private Map<String, String> systemProperties = new LinkedHashMap<>();
    private Path testOutputDirectory;
    private Optional<Path> traceDirectory = Optional.empty();
    private Optional<String> validationCommand = Optional.empty();
    private Duration validationTimeout;
    private Optional<String> preflightTestExecutionCommand = Optional.empty();
    private Duration preflightTestExecutionTimeout;
    /**
     * Stays null unless a JaCoCo plugin version fact is present at construction; no with-method
     * sets it.
     */
    @Nullable private String jacocoVersion;
    private MethodSpecification observerMethodSpecification = new MethodSpecification();
    /**
     * The default of 50 holds only for configurations built without facts; the FactStore
     * constructor requires a value and overwrites it.
     */
    private int analyzerServiceRestartFrequency = 50;

    /**
     * Checked exception raised by the FactStore constructor when a required fact is missing, or
     * when a flag fact holds only errors. It carries no message, so callers learn only that
     * creation failed.
     */
    public static class CreationException extends Exception {}

    /**
     * Leaves every field at its initializer: an empty feature set, empty Optionals and
     * collections, and null paths, durations and compliance level. buildConfiguration starts from
     * here.
     */
    private Configuration() {}

    /**
     * SneakyThrows lets the checked CreationException leave without a throws clause. Callers that
     * want to handle it must catch Exception, because the compiler does not know CreationException
     * can escape here.
     */
    @SneakyThrows
    public Configuration(final FactStore facts) {
        // These first four guards run before any field is touched, so a missing working directory,
        // rules files, classpath or testing framework fails creation at once.
        if (!facts.allHaveValues(CommonsFacts.SPECIFIED_WORKING_DIRECTORY)) {
            throw new CreationException();
        }
        if (!facts.allHaveValues(CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES)) {
            throw new CreationException();
        }
        if (!facts.allHaveValues(CommonsFacts.SELECTED_CLASSPATH)) {
            throw new CreationException();
        }
        if (!facts.allHaveValues(CommonsFacts.SELECTED_TESTING_FRAMEWORK)) {
            throw new CreationException();
        }
        // Unlike the checks above, these two flags need not have values; creation fails only when
        // allHaveErrors reports errors for them.
        if (facts.allHaveErrors(CommonsFacts.SELECTED_REFACTOR_ENABLED)) {
            throw new CreationException();
        }
        if (facts.allHaveErrors(CommonsFacts.SPECIFIED_ENABLE_COVERAGE_REPORTS)) {
            throw new CreationException();
        }
        // Maps each on/off fact to the Feature it enables. The loop below adds a feature only when
        // its fact is true, so a new simple flag needs just one more pair here.
        List<Pair<Fact, Feature>> metaFeatures =
                Arrays.asList(
                        Pair.of(CommonsFacts.SPECIFIED_COVER_ALL_ENUMS, Feature.COVER_ALL_ENUMS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_ENABLE_ANALYZER_SERVICE,
                                Feature.ANALYZER_SERVICE),
                        Pair.of(
                                CommonsFacts.SPECIFIED_ENABLE_COVERAGE_REPORTS,
                                Feature.COVERAGE_REPORTS),
                        Pair.of(CommonsFacts.SPECIFIED_ENABLE_REPORT, Feature.REPORT),
                        Pair.of(CommonsFacts.SPECIFIED_ENABLE_TRACE, Feature.TRACE),
                        Pair.of(
                                CommonsFacts.SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES,
                                Feature.INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES),
                        Pair.of(
                                CommonsFacts.SPECIFIED_INLINE_ACT_INTO_ASSERT,
                                Feature.INLINE_ACT_INTO_ASSERT),
                        Pair.of(
                                CommonsFacts.SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT,
                                Feature.INLINE_ARRANGE_INTO_ACT_ASSERT),
                        Pair.of(
                                CommonsFacts.SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES,
                                Feature.INLINE_CHAINED_MEMBER_ACCESSES),
                        Pair.of(
                                CommonsFacts.SPECIFIED_INLINE_CONSTRUCTORS,
                                Feature.INLINE_CONSTRUCTORS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_INLINE_IMMEDIATE_VALUES,
                                Feature.INLINE_IMMEDIATE_VALUES),
                        Pair.of(CommonsFacts.SPECIFIED_JOIN_SIMPLE_TESTS, Feature.JOIN_SIMPLE_TESTS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_KEEP_NON_COMPILING_TESTS,
                                Feature.KEEP_NON_COMPILING_TESTS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_KEEP_NONDETERMINISTIC_TESTS,
                                Feature.KEEP_NONDETERMINISTIC_TESTS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS,
                                Feature.KEEP_TESTS_WITHOUT_ASSERTIONS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS,
                                Feature.KEEP_TESTS_WITH_VIOLATIONS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_KEEP_THROWING_TESTS,
                                Feature.KEEP_THROWING_TESTS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_SANDBOXING_ENABLED, Feature.SANDBOXING),
                        Pair.of(
                                CommonsFacts.SPECIFIED_SKELETON_TESTS_ONLY, Feature.SKELETON_TESTS_ONLY),
                        Pair.of(
                                CommonsFacts.SPECIFIED_SKELETON_TESTS_AS_FALLBACK,
                                Feature.SKELETON_TESTS_AS_FALLBACK),
                        Pair.of(
                                CommonsFacts.SPECIFIED_SHOW_SECTION_COMMENTS,
                                Feature.SHOW_SECTION_COMMENTS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_SPRING_INTEGRATION_TESTS,
                                Feature.SPRING_INTEGRATION_TESTS),
                        Pair.of(
                                CommonsFacts.SPECIFIED_STOP_ON_FIRST_SUCCESS,
                                Feature.STOP_ON_FIRST_SUCCESS),
                        Pair.of(
                                CommonsFacts.SELECTED_ENABLE_TEST_VALIDATION, Feature.VALIDATION),
                        Pair.of(
                                CommonsFacts.SELECTED_ENABLE_PREFLIGHT_TEST_EXECUTION,
                                Feature.PREFLIGHT_ENABLE_TEST_EXECUTION),
                        Pair.of(
                                CommonsFacts.SELECTED_ENABLE_TEST_VERIFICATION, Feature.VERIFICATION),
                        Pair.of(CommonsFacts.SELECTED_REFACTOR_ENABLED, Feature.REFACTORING));

        // Starts the flag set from empty, so nothing from the field initializer survives.
        features = EnumSet.noneOf(Feature.class);
        // The testing-framework fact's value is itself a Feature, which getTestFramework later
        // reads back to pick Settings.
        features.add(
                CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(facts).orElseThrow(CreationException::new));
        // NOOP implies merging as well as PLUGIN, and MERGE adds only the merge flag. Every other
        // value adds neither, while a missing value fails creation.
        switch (CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR.getValue(facts)
                .orElseThrow(CreationException::new)) {
            case MERGE:
                features.add(Feature.MERGE_INTO_EXISTING_TESTS);
                break;
            case NOOP:
                features.add(Feature.MERGE_INTO_EXISTING_TESTS);
                features.add(Feature.PLUGIN);
                break;
            default:
                // Do nothing
        }
        // Runs after the existing-file switch but only ever adds, so it never removes a flag set
        // above.
        for (Pair<Fact, Feature> pair: metaFeatures) {
            if (pair.first.isTrue(facts)) {
                features.add(pair.second);
            }
        }
        // Left as Optional.empty when the fact has no value; the same pattern applies to the
        // preflight command below.
        if (facts.allHaveValues(CommonsFacts.SPECIFIED_VALIDATION_COMMAND)) {
            validationCommand = CommonsFacts.SPECIFIED_VALIDATION_COMMAND.getValue(facts);
        }
        if (facts.allHaveValues(CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND)) {
            preflightTestExecutionCommand = CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND.getValue(facts);
        }
        // Keep-partial is a shorthand. When true it adds all five keep flags whatever their own
        // facts said, and when false it leaves them as the loop set them. Its value is required.
        if (CommonsFacts.SPECIFIED_KEEP_PARTIAL_TESTS
                .getValue(facts)
                .orElseThrow(CreationException::new)) {
            features.addAll(
                    Arrays.asList(
                            Feature.KEEP_NON_COMPILING_TESTS,
                            Feature.KEEP_NONDETERMINISTIC_TESTS,
                            Feature.KEEP_TESTS_WITHOUT_ASSERTIONS,
                            Feature.KEEP_TESTS_WITH_VIOLATIONS,
                            Feature.KEEP_THROWING_TESTS));
        }
        // Mocking needs both a detected Mockito framework and a true mocks-enabled fact. Otherwise
        // the framework is null and both lists are immutable empty lists, so adding to the lists
        // returned by the getters throws UnsupportedOperationException.
        if (facts.allHaveValues(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)
                && CommonsFacts.SELECTED_MOCKS_ENABLED.isTrue(facts)) {
            features.add(Feature.MOCKING);
            // The version is taken from the detected framework's getVersion; once the guard has
            // passed, a missing framework value still throws CreationException.
            mockingFramework =
                    MockitoVersion.of(
                            CommonsFacts.DETECTED_MOCKITO_FRAMEWORK
                                    .getValue(facts)
                                    .orElseThrow(CreationException::new)
                                    .getVersion());
            mockPrefixes = CommonsFacts.SELECTED_MOCK_CLASSES.getValue(facts).orElseThrow(CreationException::new);
            mockStaticClasses = CommonsFacts.SELECTED_MOCK_STATIC_CLASSES.getValue(facts).orElseThrow(CreationException::new);
        } else {
            mockingFramework = null;
            mockPrefixes = Collections.emptyList();
            mockStaticClasses = Collections.emptyList();
        }
        // From here each required value throws CreationException when absent. The Optional-typed
        // fields (report URL and project, JaCoCo commands and XML report, trace directory) take
        // the fact's Optional as is.
        classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(facts).orElseThrow(CreationException::new);
        environmentVariables =
                CommonsFacts.SPECIFIED_ENVIRONMENT_VARIABLES.getValue(facts)
                        .orElseThrow(CreationException::new);
        // Made absolute against the process's current directory, so the stored path no longer
        // depends on where later code runs.
        workingDirectory =
                CommonsFacts.SPECIFIED_WORKING_DIRECTORY
                        .getValue(facts)
                        .orElseThrow(CreationException::new)
                        .toAbsolutePath();
        analyzerServiceIdleTimeout =
                CommonsFacts.SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
        complianceLevel =
                CommonsFacts.SELECTED_COMPLIANCE_LEVEL.getValue(facts).orElseThrow(CreationException::new);
        // The report URL and project may be absent, but the group name is required.
        coverReportsBaseUrl = CommonsFacts.SPECIFIED_REPORTS_URL.getValue(facts);
        coverReportsGroupName =
                CommonsFacts.SPECIFIED_REPORTS_GROUP_NAME.getValue(facts).orElseThrow(CreationException::new);
        coverReportsProject = CommonsFacts.SPECIFIED_REPORTS_PROJECT.getValue(facts);
        fuzzingIterations =
                CommonsFacts.SPECIFIED_FUZZING_ITERATIONS.getValue(facts).orElseThrow(CreationException::new);
        jacocoCommandDiffblue = CommonsFacts.SPECIFIED_JACOCO_COMMAND_DIFFBLUE.getValue(facts);
        jacocoCommandManual = CommonsFacts.SPECIFIED_JACOCO_COMMAND_MANUAL.getValue(facts);
        jacocoXmlTestReport = CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT.getValue(facts);
        jacocoXmlTestReportDiffblue =
                CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
        jacocoXmlTestReportManual =
                CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL.getValue(facts).orElseThrow(CreationException::new);
        sandboxAllowedJavaNativeInterfacePrefixes =
                CommonsFacts.SPECIFIED_ALLOWED_JNI_PREFIXES.getValue(facts).orElseThrow(CreationException::new);
        classScheme =
                CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.getValue(facts).orElseThrow(CreationException::new);
        methodScheme =
                CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
        perMethodTimeouts =
                CommonsFacts.SPECIFIED_PER_METHOD_TIMEOUTS.getValue(facts)
                        .orElseThrow(CreationException::new);
        reportFile =
                CommonsFacts.SPECIFIED_REPORT_FILE.getValue(facts).orElseThrow(CreationException::new);
        warningsToSuppress =
                CommonsFacts.SPECIFIED_WARNINGS_TO_SUPPRESS
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
        activeProfiles =
                CommonsFacts.SPECIFIED_ACTIVE_SPRING_PROFILES.getValue(facts).orElseThrow(CreationException::new);
        springConfigurationClasses =
                CommonsFacts.SPECIFIED_SPRING_CONFIGURATION_CLASSES
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
        systemProperties =
                CommonsFacts.SPECIFIED_SYSTEM_PROPERTIES.getValue(facts).orElseThrow(CreationException::new);
        // Made absolute in the same way as the working directory.
        testOutputDirectory =
                CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY
                        .getValue(facts)
                        .orElseThrow(CreationException::new)
                        .toAbsolutePath();
        traceDirectory = CommonsFacts.SPECIFIED_TRACE_DIRECTORY.getValue(facts);
        validationTimeout =
                CommonsFacts.SPECIFIED_VALIDATION_TIMEOUT.getValue(facts).orElseThrow(CreationException::new);
        preflightTestExecutionTimeout =
                CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
        // Overwrites the initializer's 50; a missing value fails creation rather than falling back
        // to that default.
        analyzerServiceRestartFrequency =
                CommonsFacts.SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
        // Set only when the plugin version fact has values. It keeps the version's original
        // string, and an empty Optional maps to null to match the field's nullable contract.
        if (facts.allHaveValues(CommonsFacts.DETECTED_JACOCO_PLUGIN_VERSION)) {
            jacocoVersion =
                    CommonsFacts.DETECTED_JACOCO_PLUGIN_VERSION
                            .getValue(facts)
                            .map((versionString) -> { return versionString.getOriginalValue(); })
                            .orElse(null);
        }
        // Replaces the default MethodSpecification from the initializer; the value is required.
        observerMethodSpecification =
                CommonsFacts.SPECIFIED_OBSERVER_METHOD_SPECIFICATION
                        .getValue(facts)
                        .orElseThrow(CreationException::new);
    }

    /**
     * Membership test on the live set, so flags added or removed later through withEnabled,
     * withoutEnabled or getFeatures are seen at once.
     */
    public boolean isEnabled(Feature feature) {
        return features.contains(feature);
    }

    /**
     * Returns the live set, not a copy, so changes made through it change this configuration and
     * its equals and hashCode.
     */
    public Set<Feature> getFeatures() {
        return features;
    }

    /**
     * Enabling a flag that is already on is a no-op, because the EnumSet holds each Feature at
     * most once.
     */
    public Configuration withEnabled(Feature... enable) {
        features.addAll(Arrays.asList(enable));
        return this;
    }

    /**
     * Flags that are not enabled are ignored.
     */
    public Configuration withoutEnabled(Feature... disable) {
        features.removeAll(Arrays.asList(disable));
        return this;
    }

    public ComplianceLevel getComplianceLevel() {
        return complianceLevel;
    }

    /**
     * With-methods mutate this instance and return it for chaining. They store their arguments by
     * reference, so collections passed in stay shared with the caller; the JNI prefix list is the
     * one exception.
     */
    public Configuration withComplianceLevel(ComplianceLevel complianceLevel) {
        this.complianceLevel = complianceLevel;
        return this;
    }

    public int getFuzzingIterations() {
        return fuzzingIterations;
    }

    public Configuration withFuzzingIterations(int iterations) {
        this.fuzzingIterations = iterations;
        return this;
    }

    public Optional<String> getJacocoCommandDiffblue() {
        return jacocoCommandDiffblue;
    }

    public Optional<String> getJacocoCommandManual() {
        return jacocoCommandManual;
    }

    public Optional<Path> getJacocoXmlTestReport() {
        return jacocoXmlTestReport;
    }

    public Path getJacocoXmlTestReportDiffblue() {
        return jacocoXmlTestReportDiffblue;
    }

    public Configuration withJacocoXmlTestReportDiffblue(Path jacocoXmlTestReportDiffblue) {
        this.jacocoXmlTestReportDiffblue = jacocoXmlTestReportDiffblue;
        return this;
    }

    public Path getJacocoXmlTestReportManual() {
        return jacocoXmlTestReportManual;
    }

    public Configuration withJacocoXmlTestReportManual(Path jacocoXmlTestReportManual) {
        this.jacocoXmlTestReportManual = jacocoXmlTestReportManual;
        return this;
    }

    public List<String> getSandboxAllowedJavaNativeInterfacePrefixes() {
        return sandboxAllowedJavaNativeInterfacePrefixes;
    }

    /**
     * Clears and refills the existing list instead of replacing it, so a list obtained earlier
     * from the getter shows the new prefixes, and the caller's list itself is not kept.
     */
    public Configuration withSandboxAllowedJavaNativeInterfaces(List<String> prefixes) {
        sandboxAllowedJavaNativeInterfacePrefixes.clear();
        sandboxAllowedJavaNativeInterfacePrefixes.addAll(prefixes);
        return this;
    }

    /**
     * JsonIgnore keeps this derived value out of JSON, since it is computed from the feature set.
     */
    @JsonIgnore
    public Settings getTestFramework() {
        // The JUnit 4.7 to 4.12 flag is checked first, so it wins when both JUnit 4 flags are set.
        // With neither set, for example when only the Jupiter flag is on or no framework flag at
        // all, JUnit Jupiter 5 is returned.
        if (isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12)) {
            return Settings.JUnit4point7to12;
        } else if (isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_13)) {
            return Settings.JUnit4point13;
        }
        return Settings.JUnitJupiter5;
    }

    /**
     * Enables MOCKING and sets the framework and both lists together, keeping the three consistent
     * as the FactStore constructor does.
     */
    public Configuration withMocksEnabled(
            MockitoVersion mockingFramework, List<String> mockClasses, List<String> mockStaticClasses) {
        this.features.add(Feature.MOCKING);
        this.mockingFramework = mockingFramework;
        this.mockPrefixes = mockClasses;
        this.mockStaticClasses = mockStaticClasses;
        return this;
    }

    @Nullable public MockitoVersion getMockingFramework() {
        return mockingFramework;
    }

    public List<String> getMockPrefixes() {
        return mockPrefixes;
    }

    public List<String> getMockStaticClasses() {
        return mockStaticClasses;
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public String getClassScheme() {
        return classScheme;
    }

    public String getMethodScheme() {
        return methodScheme;
    }

    public List<String> getActiveProfiles() {
        return activeProfiles;
    }

    public Timeouts getPerMethodTimeouts() {
        return perMethodTimeouts;
    }

    /**
     * Made absolute, as in the FactStore constructor.
     */
    public Configuration withWorkingDirectory(Path workingDirectory) {
        this.workingDirectory = workingDirectory.toAbsolutePath();
        return this;
    }

    public Configuration withAnalyzerServiceIdleTimeout(Duration analyzerServiceIdleTimeout) {
        this.analyzerServiceIdleTimeout = analyzerServiceIdleTimeout;
        return this;
    }

    public Configuration withAnalyzerServiceRestartFrequency(int analyzerServiceRestartFrequency) {
        this.analyzerServiceRestartFrequency = analyzerServiceRestartFrequency;
        return this;
    }

    public Classpath getClasspath() {
        return classpath;
    }

    public Configuration withClasspath(Classpath classpath) {
        this.classpath = classpath;
        return this;
    }

    public Optional<URI> getCoverReportsBaseUrl() {
        return coverReportsBaseUrl;
    }

    /**
     * Takes an Optional, so callers can clear the URL by passing Optional.empty.
     */
    public Configuration withCoverReportsBaseUrl(Optional<URI> coverReportsBaseUrl) {
        this.coverReportsBaseUrl = coverReportsBaseUrl;
        return this;
    }

    public Optional<String> getCoverReportsProject() {
        return coverReportsProject;
    }

    public String getCoverReportsGroupName() {
        return coverReportsGroupName;
    }

    public Configuration withCoverReportsGroupName(String coverReportsGroupName) {
        this.coverReportsGroupName = coverReportsGroupName;
        return this;
    }

    public Configuration withClassScheme(String classScheme) {
        this.classScheme = classScheme;
        return this;
    }

    public Configuration withMethodScheme(String methodScheme) {
        this.methodScheme = methodScheme;
        return this;
    }

    public Configuration withPerMethodTimeouts(Timeouts perMethodTimeouts) {
        this.perMethodTimeouts = perMethodTimeouts;
        return this;
    }

    /**
     * Replaces only the list; it neither enables MOCKING nor sets the framework, which
     * withMocksEnabled does.
     */
    public Configuration withMockPrefixes(List<String> mockClasses) {
        this.mockPrefixes = mockClasses;
        return this;
    }

    public Configuration withMockStaticClasses(List<String> mockStaticClasses) {
        this.mockStaticClasses = mockStaticClasses;
        return this;
    }

    public Configuration withActiveProfiles(List<String> activeProfiles) {
        this.activeProfiles = activeProfiles;
        return this;
    }

    public Configuration withSpringConfigurationClasses(List<String> springConfigurationClasses) {
        this.springConfigurationClasses = springConfigurationClasses;
        return this;
    }

    public Configuration withWarningsToSuppress(List<String> warningsToSuppress) {
        this.warningsToSuppress = warningsToSuppress;
        return this;
    }

    public Configuration withTestOutputDirectory(Path testOutputDirectory) {
        this.testOutputDirectory = testOutputDirectory;
        return this;
    }

    /**
     * Wrapped with Optional.of, so a null argument throws NullPointerException.
     */
    public Configuration withValidationCommand(String validationCommand) {
        this.validationCommand = Optional.of(validationCommand);
        return this;
    }

    public Configuration withValidationTimeout(Duration validationTimeout) {
        this.validationTimeout = validationTimeout;
        return this;
    }

    public List<String> getWarningsToSuppress() {
        return warningsToSuppress;
    }

    public Duration getAnalyzerServiceIdleTimeout() {
        return analyzerServiceIdleTimeout;
    }

    public int getAnalyzerServiceRestartFrequency() {
        return analyzerServiceRestartFrequency;
    }

    public Path getReportFile() {
        return reportFile;
    }

    public Configuration withReportFile(Path reportFile) {
        this.reportFile = reportFile;
        return this;
    }

    public List<String> getSpringConfigurationClasses() {
        return springConfigurationClasses;
    }

    /**
     * Returns the live map, so callers' changes affect this configuration.
     */
    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public Path getTestOutputDirectory() {
        return testOutputDirectory;
    }

    /**
     * Wrapped with Optional.of, so a null path throws NullPointerException.
     */
    public Configuration withTraceDirectory(Path path) {
        this.traceDirectory = Optional.of(path);
        return this;
    }

    public Optional<Path> getTraceDirectory() {
        return this.traceDirectory;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public Optional<String> getValidationCommand() {
        return validationCommand;
    }

    public Optional<String> getPreflightTestExecutionCommand() {
        return preflightTestExecutionCommand;
    }

    public Duration getValidationTimeout() {
        return validationTimeout;
    }

    public Duration getPreflightTestExecutionTimeout() {
        return preflightTestExecutionTimeout;
    }

    @Nullable public String getJacocoVersion() {
        return jacocoVersion;
    }

    public MethodSpecification getObserverMethodSpecification() {
        return observerMethodSpecification;
    }

    public Configuration withObserverMethodSpecification(
            MethodSpecification observerMethodSpecification) {
        this.observerMethodSpecification = observerMethodSpecification;
        return this;
    }

    /**
     * Returns a new {@link Configuration} with default settings for the given working directory
     * and classpath.
     *
     * @param workingDirectory the working directory
     * @param classpath the classpath
     * @return a new Configuration, ready to use
     */
    public static Configuration buildConfiguration(Path workingDirectory, Classpath classpath) {
        // Starts from the no-argument constructor, so settings not set here stay null, such as the
        // durations, compliance level, report file and test output directory. mockingFramework
        // also stays null even though MOCKING is enabled. Both JaCoCo report paths resolve against
        // the current directory at call time, and fuzzing is set to 1000 iterations.
        return new Configuration()
                .withEnabled(
                        Feature.MOCKING, Feature.SANDBOXING, Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)
                .withWorkingDirectory(workingDirectory)
                .withClasspath(classpath)
                .withClassScheme("${CLASS_NAME}ExamplesoftTest")
                .withFuzzingIterations(1000)
                .withJacocoXmlTestReportDiffblue(Paths.get("jacoco-examplesoft.xml").toAbsolutePath())
                .withJacocoXmlTestReportManual(Paths.get("jacoco-manual.xml").toAbsolutePath())
                .withMethodScheme("test${INNER_CLASS_NAME}${METHOD_NAME}");
    }

    /**
     * Two Configuration objects are equal when they have the same features and settings.
     */
    @Override
    public boolean equals(Object o) {
        // The identity shortcut skips all field comparisons.
        if (this == o) return true;
        // getClass is compared rather than using instanceof, so an instance of a subclass never
        // equals a plain Configuration.
        if (o == null || getClass() != o.getClass()) return false;
        Configuration that = (Configuration) o;
        // mockingFramework is compared with == rather than equals. Every other field goes through
        // Objects.equals, which treats two nulls as equal and compares collections by contents.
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
        // Hashes a subset of the fields compared in equals, which still gives equal objects equal
        // hashes; a field added here must also be compared in equals. Because the features and
        // collections are live, the hash changes when they are modified, so don't mutate a
        // configuration while it is a key in a hash-based collection.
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
        StringBuilder sb = new StringBuilder();

        // Uses the platform separator, so the output differs between operating systems.
        String newLine = System.lineSeparator();

        // Produces a header line, then one line per field starting with a space, such as "
        // fuzzingIterations=1000". Optional fields print as Optional[value] or Optional.empty.
        sb.append("Configuration: ").append(newLine);
        sb.append(" features=").append(features).append(newLine);
        sb.append(" analyzerServiceIdleTimeout=").append(analyzerServiceIdleTimeout).append(newLine);
        sb.append(" coverReportsBaseUrl=").append(coverReportsBaseUrl).append(newLine);
        sb.append(" coverReportsGroupName=").append(coverReportsGroupName).append(newLine);
        sb.append(" coverReportsProject=").append(coverReportsProject).append(newLine);
        sb.append(" environmentVariables=").append(environmentVariables).append(newLine);
        sb.append(" complianceLevel=").append(complianceLevel).append(newLine);
        sb.append(" fuzzingIterations=").append(fuzzingIterations).append(newLine);
        sb.append(" jacocoCommandDiffblue=").append(jacocoCommandDiffblue).append(newLine);
        sb.append(" jacocoCommandManual=").append(jacocoCommandManual).append(newLine);
        sb.append(" jacocoXmlTestReport=").append(jacocoXmlTestReport).append(newLine);
        sb.append(" jacocoXmlTestReportDiffblue=")
                .append(jacocoXmlTestReportDiffblue)
                .append(newLine);
        sb.append(" jacocoXmlTestReportManual=").append(jacocoXmlTestReportManual).append(newLine);
        sb.append(" sandboxAllowedJavaNativeInterfacePrefixes=")
                .append(sandboxAllowedJavaNativeInterfacePrefixes)
                .append(newLine);
        sb.append(" mockingFramework=").append(mockingFramework).append(newLine);
        // The mockPrefixes field is printed under the label mockClasses.
        sb.append(" mockClasses=").append(mockPrefixes).append(newLine);
        sb.append(" mockStaticClasses=").append(mockStaticClasses).append(newLine);
        sb.append(" workingDirectory=").append(workingDirectory).append(newLine);
        sb.append(" classpath=").append(classpath).append(newLine);
        sb.append(" warningsToSuppress=").append(warningsToSuppress).append(newLine);
        sb.append(" perMethodTimeouts=").append(perMethodTimeouts).append(newLine);
        sb.append(" reportFile=").append(reportFile).append(newLine);
        sb.append(" activeProfiles=").append(activeProfiles).append(newLine);
        sb.append(" classScheme=").append(classScheme).append(newLine);
        sb.append(" methodScheme=").append(methodScheme).append(newLine);
        sb.append(" springConfigurationClasses=").append(springConfigurationClasses).append(newLine);
        sb.append(" testOutputDirectory=").append(testOutputDirectory).append(newLine);
        sb.append(" validationCommand=").append(validationCommand).append(newLine);
        sb.append(" validationTimeout=").append(validationTimeout).append(newLine);
        sb.append(" jacocoVersion=").append(jacocoVersion).append(newLine);
        sb.append(" observerMethodSpecification=")
                .append(observerMethodSpecification)
                .append(newLine);
        sb.append(" analyzerServiceRestartFrequency=")
                .append(analyzerServiceRestartFrequency)
                .append(newLine);

        return sb.toString();
    }

    /**
     * Serializes this Configuration into a JSON string.
     *
     * @return Configuration object serialized as a JSON string.
     */
    public String toJSON() {
        // Builds a fresh mapper on each call. JavaTimeModule handles the Duration fields and
        // Jdk8Module the Optional fields, and fromJSON registers the same two so both directions
        // agree.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.registerModule(new Jdk8Module());

        try {
            // Jackson writes the values exposed by public getters; getTestFramework is left out by
            // its JsonIgnore, and isEnabled is not a getter because it takes an argument.
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException exception) {
            // BaseException must be unchecked, since toJSON declares nothing, so a failure
            // surfaces as a runtime error with the Jackson exception kept as its cause.
            throw new BaseException(
                    new UnexpectedMessage("Cannot serialize the Configuration object", exception));
        }
    }

    /**
     * Deserializes a JSON string into a Configuration object.
     *
     * @param json Configuration object as a JSON string.
     * @return Configuration object represented by the Json string.
     * @throws IOException When deserialization fails
     */
    @SneakyThrows
    public static Configuration fromJSON(String json) {
        // Registers the same modules as toJSON so Duration and Optional values read back in the
        // form they were written.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.registerModule(new Jdk8Module());

        try {
            // JsonProcessingException covers both malformed JSON and mapping failures.
            return objectMapper.readValue(json, Configuration.class);
        } catch (JsonProcessingException exception) {
            // Rewrapped as an IOException, which SneakyThrows lets escape undeclared; the Jackson
            // error remains available as its cause.
            throw new IOException("Cannot deserialize the Configuration object", exception);
        }
    }
}
