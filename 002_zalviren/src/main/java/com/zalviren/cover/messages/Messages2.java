package com.zalviren.cover.messages;

/**
 * Texts of the client side, one constant each.
 */
public final class Messages2 {

  private Messages2() {
  }

  /** Reason given when a server answers with something the client cannot read. */
  public static final String UNEXPECTED = "Unexpected response from the server";

  /** Heading of the report's group of messages that are shown to support only. */
  public static final String SUPPORT_ONLY_GROUP = "Support only";

  /** Said when closing the analytics sink failed (analytics never stop the caller). */
  public static final String ANALYTICS_CLOSE_FAILED = "Could not close the analytics sink";

  /** Said when recording an analytics event failed (analytics never stop the caller). */
  public static final String ANALYTICS_RECORD_FAILED = "Could not record the analytics event";

  /** Said when no analytics sink can be made from the configured name (analytics are then off). */
  public static final String ANALYTICS_SINK_UNAVAILABLE = "No analytics sink is available";

  /** Said when the analytics events could not be sent. */
  public static final String ANALYTICS_EVENTS_FAILED = "Could not send the analytics events";

  /** Said when the analytics sink did not finish sending within its shutdown time. */
  public static final String ANALYTICS_SHUTDOWN_TIMEOUT = "The analytics sink did not stop in time";

  /** Comment written into a test source in place of a message that is shown to support only. */
  public static final String SUPPORT_ONLY_COMMENT = "See the support log for details";

  /** Shown in a report in place of a message that is shown to support only. */
  public static final String SUPPORT_ONLY_MESSAGE = "Shown to support only; see the support log";

  /** Heading of a method group's test reasons in the report. */
  public static final String TEST_REASONS_HEADER = "Test reasons:";

  /** Heading of a method group's warnings in the report. */
  public static final String WARNINGS_HEADER = "Warnings:";

  /** Label of a count of complete tests in the report. */
  public static final String COMPLETE_TESTS_LABEL = "Tests written:";

  /** Label of a count of partial tests in the report. */
  public static final String PARTIAL_TESTS_LABEL = "Partial tests written:";

  /** Heading of a summary: the run's summary and the environment checks' table. */
  public static final String SUMMARY_HEADER = "Summary";

  /** Line under the heading of the run's summary. */
  public static final String SUMMARY_SEPARATOR = "-------";

  /** Label of the number of methods of a run in its summary. */
  public static final String TOTAL_METHODS_LABEL = "Methods to test";

  /** Count of tests written in a run's summary ({0}: the count, {1}: "test(s)" or "partial test(s)"). */
  public static final String TESTS_CREATED_FORMAT = "{0} {1} written for";

  /** Heading of the methods not valuable to test in a run's summary. */
  public static final String NOT_VALUABLE_HEADER = "Not valuable to test";

  /** Heading of the methods that cannot be tested in a run's summary. */
  public static final String NOT_TESTABLE_HEADER = "Not testable";

  /** Heading of the methods that got no tests for other reasons in a run's summary. */
  public static final String OTHER_REASONS_HEADER = "No tests written for other reasons";

  /** Heading of the classes that could not be loaded in a run's summary. */
  public static final String CLASS_LOADING_FAILURES_HEADER = "Classes that could not be loaded:";

  /** Title of the environment checks' table. */
  public static final String SUMMARY_TITLE = "Environment checks";

  /** Result line of the environment checks ({0}: the status). */
  public static final String SUMMARY_RESULT = "Environment checks: {0}";

  /** Status of a failed environment check. */
  public static final String STATUS_FAILED = "FAILED";

  /** Status of an environment check with a warning. */
  public static final String STATUS_WARNING = "WARNING";

  /** Status of a passed environment check. */
  public static final String STATUS_PASSED = "PASSED";

  /** Status of a skipped environment check. */
  public static final String STATUS_SKIPPED = "SKIPPED";

  /** Status of an environment check whose value is not supported. */
  public static final String STATUS_UNSUPPORTED = "UNSUPPORTED";

  /** Code of a successful reason analysis. */
  public static final String REASON_SUCCESS_CODE = "reason-success";

  /** Message of a successful reason analysis. */
  public static final String REASON_SUCCESS_MESSAGE = "The reason analysis succeeded";

  /** Code of a successful validation. */
  public static final String VALIDATION_SUCCESS_CODE = "validation-success";

  /** Message of a successful validation. */
  public static final String VALIDATION_SUCCESS_MESSAGE = "The tests were validated";

  /** Description of a refactoring that adds or updates a project dependency ({0}: the dependency). */
  public static final String DEPENDENCY_CHANGE = "Add or update the dependency {0}";

  /** Text of the link that opens the plug-in's settings. */
  public static final String settingsAction = "Change settings";

  /** Title of the error a generation run reports when the sandbox is not ready. */
  public static final String SANDBOX_ERROR = "Sandbox error";

  /** Said when the sandbox could not be reached (network, proxy, keys or certificates). */
  public static final String SANDBOX_CONNECTION_ERROR =
      "The sandbox could not connect; check the network and proxy settings";

  /** Said when the sandbox failed to start for any other reason. */
  public static final String SANDBOX_STARTUP_ERROR = "The sandbox could not be started";

  /** Label of the progress updates around a run's preparation and environment checks. */
  public static final String PREPARATION_STEP = "Preparing";

  /** Logged for each import a written test class cannot resolve ({}: the methods, the import). */
  public static final String UNRESOLVED_IMPORT = "Tests for {}: unresolved import {}";

  /** Logged when a written test class does not compile ({}: the methods). */
  public static final String COMPILATION_FAILED = "Tests for {} do not compile";

  /** Logged when a merged test's file is missing and the test is written anew ({}: the path). */
  public static final String fileNotFoundWarning =
      "Test file {} not found; the test is written as a new file";

  /** Logged when a written test class fails when run ({}: the methods). */
  public static final String EXECUTION_FAILED = "Tests for {} failed when run";

  /** Logged for each class a written test class misses when run ({}: the methods, the class). */
  public static final String MISSING_CLASS = "Tests for {}: class not found: {}";

  /** Logged with the environment details ({0}: operating system, {1}: architecture, {2}: version). */
  public static final String osDetailsFormat = "Operating system: {0} ({1}) {2}";

  /** Logged with the environment details ({0}: the default character set). */
  public static final String charsetFormat = "Character set: {0}";

  /** Logged with the environment details ({0}: the default locale). */
  public static final String localeFormat = "Locale: {0}";

  /** Logged with the environment details ({0}: the default time zone). */
  public static final String timeZoneFormat = "Time zone: {0}";

  /** Name under which the detected Mockito version is reported. */
  public static final String MOCKITO_DEPENDENCY_NAME = "Mockito";

  /** Detail of a missing Mockito when mocked classes are configured. */
  public static final String MOCKITO_CONFIGURED_MOCKS_DETAIL =
      "Mockito is needed for the classes configured to be mocked";

  /** Detail of a missing or too old Mockito ({0}: the minimum version for the selected JDK). */
  public static final String MOCKITO_MINIMUM_VERSION_DETAIL =
      "Mockito {0} or later is needed for the selected JDK";

  /** Progress shown when the JUnit Platform launcher is looked up in the build's dependencies. */
  public static final String LAUNCHER_DETECTION_STARTED = "Looking for the JUnit Platform launcher";

  /** Progress shown when the JUnit Platform launcher was found in the build's dependencies. */
  public static final String LAUNCHER_DETECTION_FINISHED = "Found the JUnit Platform launcher";

  /** Reason given when a command did not finish within its time limit. */
  public static final String COMMAND_TIMED_OUT = "The command did not finish in time";

  /** Progress shown when the class path of the module under test has been selected. */
  public static final String CLASSPATH_SELECTED = "Selected the class path of the module";
}
