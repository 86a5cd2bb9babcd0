/*
 * Declares a catalogue of typed keys, one public static Fact per setting. Each key's type
 * parameter fixes the kind of value that belongs to it, such as a Path, a Duration, a list of
 * strings, a Dependency or a Semver. The names use three prefixes, SPECIFIED, DETECTED and
 * SELECTED. The prefixes are only a naming convention, because no code here ties a key to where
 * its value comes from. Most keys use a two-argument constructor that takes a name and a flag. A
 * few use a four-argument form that adds a display label and a function that turns the value into
 * text. The fields are initialised in textual order when the class loads, and no key reads
 * another.
 */
package com.zalviren.cover.commons.configuration;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.system.Timeouts;
import com.vdurmont.semver4j.Semver;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Has no instance state and no private constructor. In every declaration here, the first string
 * passed to Fact spells the field's own name exactly, so a rename should change both.
 */
public class CommonsFacts {
    /**
     * This is the two-argument form, a name plus a boolean flag. Every two-argument key here
     * passes false. Only four keys pass true: DETECTED_JACOCO_PLUGIN_VERSION,
     * DETECTED_MOCKITO_FRAMEWORK, SELECTED_ENABLE_TEST_VALIDATION and SELECTED_TESTING_FRAMEWORK.
     */
    public static final Fact<List<String>> SPECIFIED_ACTIVE_SPRING_PROFILES =
                    new Fact<>("SPECIFIED_ACTIVE_SPRING_PROFILES", false);
    public static final Fact<List<String>> SPECIFIED_ALLOWED_JNI_PREFIXES =
                    new Fact<>("SPECIFIED_ALLOWED_JNI_PREFIXES", false);
    /**
     * This key holds a java.time.Duration, as the preflight and validation timeout keys do.
     * SPECIFIED_PER_METHOD_TIMEOUTS instead holds the Timeouts type, which CommonsDefaults builds
     * from three values.
     */
    public static final Fact<Duration> SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT =
                    new Fact<>("SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT", false);
    /**
     * This is the four-argument form, with the label "Class name template" and a formatter that
     * ignores the template and returns an empty string. SPECIFIED_ENABLE_COVERAGE_REPORTS,
     * SPECIFIED_METHOD_NAME_TEMPLATE, DETECTED_DIFFBLUE_RULES_FILES, SELECTED_CLASSPATH and
     * SELECTED_REFACTOR_ENABLED use the same kind of empty formatter.
     */
    public static final Fact<String> SPECIFIED_CLASS_NAME_TEMPLATE =
                    new Fact<>("SPECIFIED_CLASS_NAME_TEMPLATE", "Class name template", s -> "", false);
    public static final Fact<Boolean> SPECIFIED_COVER_ALL_ENUMS =
                    new Fact<>("SPECIFIED_COVER_ALL_ENUMS", false);
    public static final Fact<Boolean> SPECIFIED_ENABLE_ANALYZER_SERVICE =
                    new Fact<>("SPECIFIED_ENABLE_ANALYZER_SERVICE", false);
    public static final Fact<Boolean> SPECIFIED_ENABLE_COVERAGE_REPORTS =
                    new Fact<>("SPECIFIED_ENABLE_COVERAGE_REPORTS", "Coverage report", b -> "", false);
    public static final Fact<Boolean> SPECIFIED_ENABLE_REPORT =
                    new Fact<>("SPECIFIED_ENABLE_REPORT", false);
    public static final Fact<Boolean> SPECIFIED_ENABLE_TRACE =
                    new Fact<>("SPECIFIED_ENABLE_TRACE", false);
    /**
     * Keeps environment variables as a map from name to value. Whether system variables are
     * included is a separate Boolean key further down, and nothing in this class merges the two.
     */
    public static final Fact<Map<String, String>> SPECIFIED_ENVIRONMENT_VARIABLES =
                    new Fact<>("SPECIFIED_ENVIRONMENT_VARIABLES", false);
    public static final Fact<ExistingFileBehavior> SPECIFIED_EXISTING_FILE_BEHAVIOR =
                    new Fact<>("SPECIFIED_EXISTING_FILE_BEHAVIOR", false);
    /**
     * A boxed Integer, like SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY. This class puts no range
     * on either value.
     */
    public static final Fact<Integer> SPECIFIED_FUZZING_ITERATIONS =
                    new Fact<>("SPECIFIED_FUZZING_ITERATIONS", false);
    public static final Fact<Boolean> SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES =
                    new Fact<>("SPECIFIED_INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES", false);
    /**
     * Starts a run of five independent Boolean inline flags. Each is its own key, and none implies
     * another.
     */
    public static final Fact<Boolean> SPECIFIED_INLINE_ACT_INTO_ASSERT =
                    new Fact<>("SPECIFIED_INLINE_ACT_INTO_ASSERT", false);
    public static final Fact<Boolean> SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT =
                    new Fact<>("SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT", false);
    public static final Fact<Boolean> SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES =
                    new Fact<>("SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES", false);
    public static final Fact<Boolean> SPECIFIED_INLINE_CONSTRUCTORS =
                    new Fact<>("SPECIFIED_INLINE_CONSTRUCTORS", false);
    public static final Fact<Boolean> SPECIFIED_INLINE_IMMEDIATE_VALUES =
                    new Fact<>("SPECIFIED_INLINE_IMMEDIATE_VALUES", false);
    /**
     * The JaCoCo keys come as command strings for two suffixed variants and as XML report paths in
     * a plain form plus the same two suffixed forms. Each is a distinct key with its own value.
     */
    public static final Fact<String> SPECIFIED_JACOCO_COMMAND_DIFFBLUE =
                    new Fact<>("SPECIFIED_JACOCO_COMMAND_DIFFBLUE", false);
    public static final Fact<String> SPECIFIED_JACOCO_COMMAND_MANUAL =
                    new Fact<>("SPECIFIED_JACOCO_COMMAND_MANUAL", false);
    public static final Fact<Path> SPECIFIED_JACOCO_XML_TEST_REPORT =
                    new Fact<>("SPECIFIED_JACOCO_XML_TEST_REPORT", false);
    public static final Fact<Path> SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE =
                    new Fact<>("SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE", false);
    public static final Fact<Path> SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL =
                    new Fact<>("SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL", false);
    /**
     * Starts a run of six Boolean keep flags, each a separate key that is read on its own.
     */
    public static final Fact<Boolean> SPECIFIED_KEEP_NON_COMPILING_TESTS =
                    new Fact<>("SPECIFIED_KEEP_NON_COMPILING_TESTS", false);
    public static final Fact<Boolean> SPECIFIED_KEEP_NONDETERMINISTIC_TESTS =
                    new Fact<>("SPECIFIED_KEEP_NONDETERMINISTIC_TESTS", false);
    public static final Fact<Boolean> SPECIFIED_KEEP_PARTIAL_TESTS =
                    new Fact<>("SPECIFIED_KEEP_PARTIAL_TESTS", false);
    public static final Fact<Boolean> SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS =
                    new Fact<>("SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS", false);
    public static final Fact<Boolean> SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS =
                    new Fact<>("SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS", false);
    public static final Fact<Boolean> SPECIFIED_KEEP_THROWING_TESTS =
                    new Fact<>("SPECIFIED_KEEP_THROWING_TESTS", false);
    public static final Fact<Boolean> SPECIFIED_JOIN_SIMPLE_TESTS =
                    new Fact<>("SPECIFIED_JOIN_SIMPLE_TESTS", false);
    public static final Fact<String> SPECIFIED_METHOD_NAME_TEMPLATE =
                    new Fact<>("SPECIFIED_METHOD_NAME_TEMPLATE", "Method name template", s -> "", false);
    /**
     * Holds the three-value Timeouts type that matches the shape of
     * CommonsDefaults.PER_METHOD_TIMEOUTS.
     */
    public static final Fact<Timeouts> SPECIFIED_PER_METHOD_TIMEOUTS =
                    new Fact<>("SPECIFIED_PER_METHOD_TIMEOUTS", false);
    public static final Fact<Boolean> SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION =
                    new Fact<>("SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION", false);
    public static final Fact<String> SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND =
                    new Fact<>("SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND", false);
    public static final Fact<Duration> SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT =
                    new Fact<>("SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT", false);
    public static final Fact<Path> SPECIFIED_REPORT_FILE =
                    new Fact<>("SPECIFIED_REPORT_FILE", false);
    public static final Fact<String> SPECIFIED_REPORTS_GROUP_NAME =
                    new Fact<>("SPECIFIED_REPORTS_GROUP_NAME", false);
    public static final Fact<String> SPECIFIED_REPORTS_PROJECT =
                    new Fact<>("SPECIFIED_REPORTS_PROJECT", false);
    /**
     * Typed as java.net.URI, so the value stored under this key is a URI object rather than text.
     */
    public static final Fact<URI> SPECIFIED_REPORTS_URL =
                    new Fact<>("SPECIFIED_REPORTS_URL", false);
    public static final Fact<Boolean> SPECIFIED_SANDBOXING_ENABLED =
                    new Fact<>("SPECIFIED_SANDBOXING_ENABLED", false);
    public static final Fact<Integer> SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY =
                    new Fact<>("SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY", false);
    public static final Fact<Boolean> SPECIFIED_SHOW_SECTION_COMMENTS =
                    new Fact<>("SPECIFIED_SHOW_SECTION_COMMENTS", false);
    public static final Fact<Boolean> SPECIFIED_SKELETON_TESTS_AS_FALLBACK =
                    new Fact<>("SPECIFIED_SKELETON_TESTS_AS_FALLBACK", false);
    public static final Fact<Boolean> SPECIFIED_SKELETON_TESTS_ONLY =
                    new Fact<>("SPECIFIED_SKELETON_TESTS_ONLY", false);
    public static final Fact<List<String>> SPECIFIED_SPRING_CONFIGURATION_CLASSES =
                    new Fact<>("SPECIFIED_SPRING_CONFIGURATION_CLASSES", false);
    public static final Fact<Boolean> SPECIFIED_SPRING_INTEGRATION_TESTS =
                    new Fact<>("SPECIFIED_SPRING_INTEGRATION_TESTS", false);
    public static final Fact<Boolean> SPECIFIED_STOP_ON_FIRST_SUCCESS =
                    new Fact<>("SPECIFIED_STOP_ON_FIRST_SUCCESS", false);
    public static final Fact<Map<String, String>> SPECIFIED_SYSTEM_PROPERTIES =
                    new Fact<>("SPECIFIED_SYSTEM_PROPERTIES", false);
    public static final Fact<Path> SPECIFIED_TEST_OUTPUT_DIRECTORY =
                    new Fact<>("SPECIFIED_TEST_OUTPUT_DIRECTORY", false);
    public static final Fact<Path> SPECIFIED_TRACE_DIRECTORY =
                    new Fact<>("SPECIFIED_TRACE_DIRECTORY", false);
    public static final Fact<String> SPECIFIED_VALIDATION_COMMAND =
                    new Fact<>("SPECIFIED_VALIDATION_COMMAND", false);
    public static final Fact<Duration> SPECIFIED_VALIDATION_TIMEOUT =
                    new Fact<>("SPECIFIED_VALIDATION_TIMEOUT", false);
    public static final Fact<List<String>> SPECIFIED_WARNINGS_TO_SUPPRESS =
                    new Fact<>("SPECIFIED_WARNINGS_TO_SUPPRESS", false);
    public static final Fact<Path> SPECIFIED_WORKING_DIRECTORY =
                    new Fact<>("SPECIFIED_WORKING_DIRECTORY", false);
    /**
     * The display label is "Custom input rules", but the formatter yields an empty string whatever
     * the Boolean is.
     */
    public static final Fact<Boolean> DETECTED_DIFFBLUE_RULES_FILES =
                    new Fact<>("DETECTED_DIFFBLUE_RULES_FILES", "Custom input rules", b -> "", false);
    /**
     * Semver::toString renders the semver4j version object as text.
     */
    public static final Fact<Semver> DETECTED_JACOCO_PLUGIN_VERSION =
                    new Fact<>("DETECTED_JACOCO_PLUGIN_VERSION", "JaCoCo plugin version", Semver::toString, true);
    /**
     * The formatter joins getName() and getVersion() with one space through String.format. Because
     * it calls methods on its argument, a null dependency would throw NullPointerException.
     */
    public static final Fact<Dependency> DETECTED_MOCKITO_FRAMEWORK =
                    new Fact<>("DETECTED_MOCKITO_FRAMEWORK", "Mocking Framework",
                                    dependency -> String.format("%s %s", dependency.getName(), dependency.getVersion()),
                                    true);
    /**
     * The classpath is labelled "Classpath" but formats to an empty string, so its contents never
     * go into the label's text.
     */
    public static final Fact<Classpath> SELECTED_CLASSPATH =
                    new Fact<>("SELECTED_CLASSPATH", "Classpath", classpath -> "", false);
    /**
     * The formatter unboxes the Boolean in its conditional, so true becomes "Enabled", false
     * becomes "Disabled", and null would throw NullPointerException.
     */
    public static final Fact<Boolean> SELECTED_ENABLE_PREFLIGHT_TEST_EXECUTION =
                    new Fact<>(
                                    "SELECTED_ENABLE_PREFLIGHT_TEST_EXECUTION", "Run tests during preflight",
                                    b -> b ? "Enabled" : "Disabled", false);
    /**
     * ComplianceLevel::toString supplies the display text for the compliance level.
     */
    public static final Fact<ComplianceLevel> SELECTED_COMPLIANCE_LEVEL =
                    new Fact<>("SELECTED_COMPLIANCE_LEVEL", "Class compliance level",
                                    ComplianceLevel::toString, false);
    /**
     * Uses the same Enabled/Disabled formatter as the preflight key above, but passes true as the
     * flag.
     */
    public static final Fact<Boolean> SELECTED_ENABLE_TEST_VALIDATION =
                    new Fact<>("SELECTED_ENABLE_TEST_VALIDATION", "Test validation",
                                    b -> b ? "Enabled" : "Disabled", true);
    /**
     * Unlike the validation key above, this one uses the two-argument form, with no label or
     * formatter.
     */
    public static final Fact<Boolean> SELECTED_ENABLE_TEST_VERIFICATION =
                    new Fact<>("SELECTED_ENABLE_TEST_VERIFICATION", false);
    public static final Fact<List<String>> SELECTED_MOCK_CLASSES =
                    new Fact<>("SELECTED_MOCK_CLASSES", false);
    public static final Fact<List<String>> SELECTED_MOCK_STATIC_CLASSES =
                    new Fact<>("SELECTED_MOCK_STATIC_CLASSES", false);
    public static final Fact<Boolean> SELECTED_MOCKS_ENABLED =
                    new Fact<>("SELECTED_MOCKS_ENABLED", false);
    /**
     * Carries the SPECIFIED prefix even though it sits among the SELECTED keys. Where a field is
     * declared changes only its initialisation order, which does not matter here because no key
     * reads another.
     */
    public static final Fact<MethodSpecification> SPECIFIED_OBSERVER_METHOD_SPECIFICATION =
                    new Fact<>("SPECIFIED_OBSERVER_METHOD_SPECIFICATION", false);
    public static final Fact<Boolean> SELECTED_REFACTOR_ENABLED =
                    new Fact<>("SELECTED_REFACTOR_ENABLED", "Apply refactorings", b -> "", false);
    /**
     * The formatter maps a Feature to its display text. For example, TESTING_FRAMEWORK_JUNIT4_13
     * gives "JUnit 4.13", and TESTING_FRAMEWORK_JUNIT4_7_TO_12 gives "JUnit 4.7 - 4.12".
     */
    public static final Fact<Feature> SELECTED_TESTING_FRAMEWORK =
                    new Fact<>("SELECTED_TESTING_FRAMEWORK", "Testing framework",
                                    feature -> {
                                        // Switching on a null Feature throws NullPointerException
                                        // before any case is tried.
                                        switch (feature) {
                                            case TESTING_FRAMEWORK_JUNIT4_7_TO_12:
                                                return "JUnit 4.7 - 4.12";
                                            case TESTING_FRAMEWORK_JUNIT4_13:
                                                return "JUnit 4.13";
                                            // The Jupiter case falls through into default, so any
                                            // Feature constant not listed above is also shown as
                                            // "JUnit Jupiter 5".
                                            case TESTING_FRAMEWORK_JUNIT_JUPITER5:
                                            default:
                                                return "JUnit Jupiter 5";
                                        }
                                    },
                                    true);
}
