package com.zalviren.intellij.plugin.messages;

/**
 * The plug-in's user-visible texts, one constant each. The MessageFormat patterns take their
 * arguments as {0}, {1}, ... in the order the callers pass them.
 */
public final class Messages2 {

  private Messages2() {
  }

  /** About. */
  public static final String ABOUT = "<html>Cover plug-in, version {0}.<br>See the <a href=\"{1}\">licence agreement</a> and the <a href=\"{2}\">documentation</a>.</html>";

  /** Abstract method skipped. */
  public static final String ABSTRACT_METHOD_SKIPPED = "Abstract method skipped: it has no body to test";

  /** Activating license text. */
  public static final String ACTIVATING_LICENSE_TEXT = "Activating the licence...";

  /** Activating license title. */
  public static final String ACTIVATING_LICENSE_TITLE = "Activating Licence";

  /** Activation success message. */
  public static final String ACTIVATION_SUCCESS_MESSAGE = "The licence was activated.";

  /** Active profiles empty hint. */
  public static final String ACTIVE_PROFILES_EMPTY_HINT = "No Spring profile is active.";

  /** Active profiles hint. */
  public static final String ACTIVE_PROFILES_HINT = "Active Spring profiles: {0}";

  /** Affected methods label. */
  public static final String AFFECTED_METHODS_LABEL = "Affected methods";

  /** Already disposed. */
  public static final String ALREADY_DISPOSED = "The project was closed before the task ended.";

  /** Brief inlining label. */
  public static final String BRIEF_INLINING_LABEL = "Brief";

  /** Cannot create test file. */
  public static final String CANNOT_CREATE_TEST_FILE = "Cannot create the test file {0}";

  /** Class browser title. */
  public static final String CLASS_BROWSER_TITLE = "Choose a Class";

  /** Class hint. */
  public static final String CLASS_HINT = "The class to write tests for";

  /** Class started. */
  public static final String CLASS_STARTED = "Writing tests for {0}";

  /** Combiner failed. */
  public static final String COMBINER_FAILED = "Could not add the tests for {0} to {1}: {2} ({3})";

  /** Combiner failed title. */
  public static final String COMBINER_FAILED_TITLE = "Tests Not Added";

  /** Configuration type not found. */
  public static final String CONFIGURATION_TYPE_NOT_FOUND = "The Cover run configuration type is not registered.";

  /** Create tests limit. */
  public static final String CREATE_TESTS_LIMIT = "Writing tests for these targets goes past the limit of your licence.";

  /** Custom inlining label. */
  public static final String CUSTOM_INLINING_LABEL = "Custom";

  /** Debug meta load failed. */
  public static final String DEBUG_META_LOAD_FAILED = "Could not read the debug metadata.";

  /** Debug meta not found. */
  public static final String DEBUG_META_NOT_FOUND = "No debug metadata found.";

  /** Default run configuration name. */
  public static final String DEFAULT_RUN_CONFIGURATION_NAME = "Write Tests";

  /** Detail failures title. */
  public static final String DETAIL_FAILURES_TITLE = "Failures ({0})";

  /** Disable sandboxing warning. */
  public static final String DISABLE_SANDBOXING_WARNING = "Without the sandbox, the code under test runs with all the rights of the IDE. Turn the sandbox off?";

  /** Email placeholder. */
  public static final String EMAIL_PLACEHOLDER = "E-mail address";

  /** Empty name template. */
  public static final String EMPTY_NAME_TEMPLATE = "The name template must not be empty.";

  /** Empty target message template. */
  public static final String EMPTY_TARGET_MESSAGE_TEMPLATE = "Nothing to write tests for in {0}.";

  /** Empty target title. */
  public static final String EMPTY_TARGET_TITLE = "Nothing to Test";

  /** Environment check finished. */
  public static final String ENVIRONMENT_CHECK_FINISHED = "Environment checks finished";

  /** Error message. */
  public static final String ERROR_MESSAGE = "Error";

  /** Exception header. */
  public static final String EXCEPTION_HEADER = "An error occurred:";

  /** Expired license key. */
  public static final String EXPIRED_LICENSE_KEY = "The licence key has expired.";

  /** Failed to delete file. */
  public static final String FAILED_TO_DELETE_FILE = "Could not delete {0}";

  /** Failures title. */
  public static final String FAILURES_TITLE = "Failures ({0})";

  /** Failure title. */
  public static final String FAILURE_TITLE = "Failure";

  /** Feedback dialog title. */
  public static final String FEEDBACK_DIALOG_TITLE = "Feedback";

  /** Generation aborted. */
  public static final String GENERATION_ABORTED = "Writing tests was stopped.";

  /** Generation started. */
  public static final String GENERATION_STARTED = "Writing tests for {0}";

  /** Help follow link format. */
  public static final String HELP_FOLLOW_LINK_FORMAT = "<a href=\"{0}\">{1}</a>";

  /** Help follow link text. */
  public static final String HELP_FOLLOW_LINK_TEXT = "Getting started";

  /** Highlighted marker. */
  public static final String HIGHLIGHTED_MARKER = "\u25b6 ";

  /** Insertion not supported. */
  public static final String INSERTION_NOT_SUPPORTED = "Tests for {0} cannot be added to {1}: {2}";

  /** Invalid class name template. */
  public static final String INVALID_CLASS_NAME_TEMPLATE = "The test class name template is not valid.";

  /** Invalid license key. */
  public static final String INVALID_LICENSE_KEY = "The licence key is not valid.";

  /** Invalid method name template. */
  public static final String INVALID_METHOD_NAME_TEMPLATE = "The test method name template is not valid.";

  /** Invalid path format. */
  public static final String INVALID_PATH_FORMAT = "Not a valid path: {0}";

  /** License activation error. */
  public static final String LICENSE_ACTIVATION_ERROR = "The licence could not be activated.";

  /** License check error. */
  public static final String LICENSE_CHECK_ERROR = "The licence could not be checked.";

  /** License info title. */
  public static final String LICENSE_INFO_TITLE = "Licence Information";

  /** License key load error. */
  public static final String LICENSE_KEY_LOAD_ERROR = "The licence key could not be read.";

  /** License key text. */
  public static final String LICENSE_KEY_TEXT = "Reading the licence key...";

  /** License key title. */
  public static final String LICENSE_KEY_TITLE = "Licence Key";

  /** License limit details. */
  public static final String LICENSE_LIMIT_DETAILS = "Your licence allows {0}; these targets need {1}.";

  /** License limit title. */
  public static final String LICENSE_LIMIT_TITLE = "Licence Limit Reached";

  /** License status error. */
  public static final String LICENSE_STATUS_ERROR = "The licence status could not be read.";

  /** License status text. */
  public static final String LICENSE_STATUS_TEXT = "Checking the licence...";

  /** License status title. */
  public static final String LICENSE_STATUS_TITLE = "Licence Status";

  /** Limited target item. */
  public static final String LIMITED_TARGET_ITEM = "<li>{0}</li>";

  /** Log file heading. */
  public static final String LOG_FILE_HEADING = "Log file";

  /** Many targets name template. */
  public static final String MANY_TARGETS_NAME_TEMPLATE = "{0}, {1} and {2} more";

  /** Method count. */
  public static final String METHOD_COUNT = "{0} methods";

  /** Methods and failures message. */
  public static final String METHODS_AND_FAILURES_MESSAGE = "{0} methods, {1} failures";

  /** Methods heading. */
  public static final String METHODS_HEADING = "Methods to test";

  /** Methods title. */
  public static final String METHODS_TITLE = "Methods ({0})";

  /** Method hint. */
  public static final String METHOD_HINT = "The method to write tests for";

  /** Method list dialog title. */
  public static final String METHOD_LIST_DIALOG_TITLE = "Choose a Method";

  /** Method not inserted. */
  public static final String METHOD_NOT_INSERTED = "The test {0} for {1} was not added to {2} ({3}): {4}";

  /** Method started. */
  public static final String METHOD_STARTED = "Writing tests for {0}";

  /** Missing configuration factory. */
  public static final String MISSING_CONFIGURATION_FACTORY = "The Cover run configuration type has no factory.";

  /** Missing module content. */
  public static final String MISSING_MODULE_CONTENT = "Choose the module whose tests are written.";

  /** Missing module failure. */
  public static final String MISSING_MODULE_FAILURE = "No module selected";

  /** Missing module title. */
  public static final String MISSING_MODULE_TITLE = "No Module";

  /** Next button. */
  public static final String NEXT_BUTTON = "Next";

  /** Notification failed format. */
  public static final String NOTIFICATION_FAILED_FORMAT = "Could not show the notification {0}";

  /** Notification group. */
  public static final String NOTIFICATION_GROUP = "Cover";

  /** Notification group id. */
  public static final String NOTIFICATION_GROUP_ID = "Cover";

  /** No failures message. */
  public static final String NO_FAILURES_MESSAGE = "No failures.";

  /** No methods message. */
  public static final String NO_METHODS_MESSAGE = "No methods.";

  /** No methods selected message. */
  public static final String NO_METHODS_SELECTED_MESSAGE = "No method to write tests for was found in {0}.";

  /** No methods selected title. */
  public static final String NO_METHODS_SELECTED_TITLE = "No Methods Selected";

  /** No methods to test failure. */
  public static final String NO_METHODS_TO_TEST_FAILURE = "There are no methods to test.";

  /** No refactoring needed. */
  public static final String NO_REFACTORING_NEEDED = "No change was needed.";

  /** No targets name. */
  public static final String NO_TARGETS_NAME = "nothing";

  /** Offline activation instructions. */
  public static final String OFFLINE_ACTIVATION_INSTRUCTIONS = "<html>To activate offline, send the file {0} to {1} and put the answer in its place.</html>";

  /** Offline activation instructions title. */
  public static final String OFFLINE_ACTIVATION_INSTRUCTIONS_TITLE = "Offline Activation";

  /** Offline activation title. */
  public static final String OFFLINE_ACTIVATION_TITLE = "Activate Offline";

  /** Offline mode suffix. */
  public static final String OFFLINE_MODE_SUFFIX = " (offline)";

  /** Online activation title. */
  public static final String ONLINE_ACTIVATION_TITLE = "Activate Online";

  /** Only failures message. */
  public static final String ONLY_FAILURES_MESSAGE = "{0} failures";

  /** Package chooser title. */
  public static final String PACKAGE_CHOOSER_TITLE = "Choose a Package";

  /** Package hint. */
  public static final String PACKAGE_HINT = "The package to write tests for";

  /** Prefix hint. */
  public static final String PREFIX_HINT = "Method ids that start with these prefixes, separated by ||";

  /** Prefix kind name. */
  public static final String PREFIX_KIND_NAME = "Prefix";

  /** Prepare aborted. */
  public static final String PREPARE_ABORTED = "Preparation was stopped.";

  /** Prepare finished. */
  public static final String PREPARE_FINISHED = "Preparation finished";

  /** Previous button. */
  public static final String PREVIOUS_BUTTON = "Previous";

  /** Privacy notice. */
  public static final String PRIVACY_NOTICE = "<html>The plug-in sends usage data to improve the product. See the <a href=\"{0}\">privacy notice</a>.</html>";

  /** Private methods details. */
  public static final String PRIVATE_METHODS_DETAILS = "Private methods are not tested directly: {0}";

  /** Private methods title. */
  public static final String PRIVATE_METHODS_TITLE = "Private Methods Skipped ({0})";

  /** Properties load error. */
  public static final String PROPERTIES_LOAD_ERROR = "Could not read the telemetry properties.";

  /** Refactoring applied. */
  public static final String REFACTORING_APPLIED = "Applied: {0}";

  /** Refactor failed. */
  public static final String REFACTOR_FAILED = "The change could not be applied.";

  /** Refactor starting. */
  public static final String REFACTOR_STARTING = "Applying the change...";

  /** Report action text. */
  public static final String REPORT_ACTION_TEXT = "Report to Cover";

  /** Report finished. */
  public static final String REPORT_FINISHED = "The error report was sent.";

  /** Report mail failed. */
  public static final String REPORT_MAIL_FAILED = "Could not open the mail program for the error report.";

  /** Report mail uri. */
  public static final String REPORT_MAIL_URI = "mailto:?subject=Cover%20error%20report&body={0}";

  /** Report send failed. */
  public static final String REPORT_SEND_FAILED = "The error report could not be sent.";

  /** Report sent. */
  public static final String REPORT_SENT = "The error report was sent.";

  /** Run configuration description. */
  public static final String RUN_CONFIGURATION_DESCRIPTION = "Writes unit tests for Java code";

  /** Run configuration display name. */
  public static final String RUN_CONFIGURATION_DISPLAY_NAME = "Cover: Write Tests";

  /** Run configuration name template. */
  public static final String RUN_CONFIGURATION_NAME_TEMPLATE = "Write tests ({0}): {1}";

  /** Run configuration title. */
  public static final String RUN_CONFIGURATION_TITLE = "Write Tests";

  /** Run state error. */
  public static final String RUN_STATE_ERROR = "Could not start writing tests.";

  /** Run task progress text. */
  public static final String RUN_TASK_PROGRESS_TEXT = "Finding the methods to test...";

  /** Run task title. */
  public static final String RUN_TASK_TITLE = "Preparing to Write Tests";

  /** Sandboxing troubleshooting. */
  public static final String SANDBOXING_TROUBLESHOOTING = "<html>If tests fail in the sandbox, see <a href=\"{0}\">troubleshooting</a>.</html>";

  /** Single method. */
  public static final String SINGLE_METHOD = "1 method";

  /** Settings display name. */
  public static final String SETTINGS_DISPLAY_NAME = "Cover";

  /** Settings hint. */
  public static final String SETTINGS_HINT = "<a href=\"{0}\">Settings</a>";

  /** Support messages title. */
  public static final String SUPPORT_MESSAGES_TITLE = "Messages ({0})";

  /** Suppress warnings empty hint. */
  public static final String SUPPRESS_WARNINGS_EMPTY_HINT = "No warning is suppressed.";

  /** Suppress warnings multiple hint. */
  public static final String SUPPRESS_WARNINGS_MULTIPLE_HINT = "Test methods are annotated @SuppressWarnings({0})";

  /** Suppress warnings single hint. */
  public static final String SUPPRESS_WARNINGS_SINGLE_HINT = "Test methods are annotated @SuppressWarnings({0})";

  /** Target kind hint. */
  public static final String TARGET_KIND_HINT = "What to write tests for";

  /** Target not found message template. */
  public static final String TARGET_NOT_FOUND_MESSAGE_TEMPLATE = "No {0} named {1} was found.";

  /** Target not found title template. */
  public static final String TARGET_NOT_FOUND_TITLE_TEMPLATE = "{0} Not Found";

  /** Testable reason. */
  public static final String TESTABLE_REASON = "Write tests for {0}";

  /** Test file not available. */
  public static final String TEST_FILE_NOT_AVAILABLE = "The test file {0} for {1} cannot be written.";

  /** Test file not available title. */
  public static final String TEST_FILE_NOT_AVAILABLE_TITLE = "Test File Not Available";

  /** Test not inserted title. */
  public static final String TEST_NOT_INSERTED_TITLE = "Test Not Added";

  /** Test root not found. */
  public static final String TEST_ROOT_NOT_FOUND = "No test source folder found for {0}";

  /** Two targets name template. */
  public static final String TWO_TARGETS_NAME_TEMPLATE = "{0} and {1}";

  /** Upgrade request html offline mode. */
  public static final String UPGRADE_REQUEST_HTML_OFFLINE_MODE = "<html>To write tests for more classes, upgrade your licence.</html>";

  /** Usage counter valid. */
  public static final String USAGE_COUNTER_VALID = "Used this period";

  /** Usage counter valid offline. */
  public static final String USAGE_COUNTER_VALID_OFFLINE = "Used this period (offline)";

  /** Verbose inlining label. */
  public static final String VERBOSE_INLINING_LABEL = "Verbose";

  /** Vm parameters hint. */
  public static final String VM_PARAMETERS_HINT = "Options of the JVM that runs the code under test";

  /** Whats new load failed message. */
  public static final String WHATS_NEW_LOAD_FAILED_MESSAGE = "Could not load the release notes: {0}";

  /** Whats new load failed title. */
  public static final String WHATS_NEW_LOAD_FAILED_TITLE = "What's New";

  /** Whats new tab title. */
  public static final String WHATS_NEW_TAB_TITLE = "What's New in Cover";

  /** Write tests. */
  public static final String WRITE_TESTS = "Write Tests";

  /** Write tests for. */
  public static final String WRITE_TESTS_FOR = "Write Tests for {0}";

  /** Default detail text. */
  public static final String defaultDetailText = "Select an item to see its details.";

  /** Error status text. */
  public static final String errorStatusText = "Failed";

  /** Fix all button text. */
  public static final String fixAllButtonText = "Fix All";

  /** Fix available text. */
  public static final String fixAvailableText = "A fix is available.";

  /** Fix button text. */
  public static final String fixButtonText = "Fix";

  /** Initial status text. */
  public static final String initialStatusText = "Starting...";

  /** Issues title. */
  public static final String issuesTitle = "Issues";

  /** Notification group id. */
  public static final String notificationGroupId = "Cover";

  /** Progress title. */
  public static final String progressTitle = "Progress";

  /** Skeleton action text. */
  public static final String skeletonActionText = "Write Skeleton Tests";

  /** Stage environment check. */
  public static final String stageEnvironmentCheck = "Environment checks";

  /** Stage prepare. */
  public static final String stagePrepare = "Preparation";

  /** Stage root. */
  public static final String stageRoot = "Cover";

  /** Stage write. */
  public static final String stageWrite = "Writing tests";

  /** Success status text. */
  public static final String successStatusText = "Done";

  /** Success title. */
  public static final String successTitle = "Success";

  /** Uncaught exception format. */
  public static final String uncaughtExceptionFormat = "Uncaught exception in thread {0} ({1}) of {2}: {3} {4}";

  /** Warning status text. */
  public static final String warningStatusText = "Done with warnings";
}
