package com.zalviren.intellij.plugin.messages;

/**
 * The plug-in's user-visible texts, one constant each. The MessageFormat patterns take their
 * arguments as {0}, {1}, ... in the order the callers pass them.
 */
public final class Messages2 {

  private Messages2() {
  }

  /** About. */
  public static final String ABOUT = "About: {0}, {1}, {2}";

  /** Abstract method skipped. */
  public static final String ABSTRACT_METHOD_SKIPPED = "Abstract method skipped";

  /** Activating license text. */
  public static final String ACTIVATING_LICENSE_TEXT = "Activating license text";

  /** Activating license title. */
  public static final String ACTIVATING_LICENSE_TITLE = "Activating license title";

  /** Activation success message. */
  public static final String ACTIVATION_SUCCESS_MESSAGE = "Activation success message";

  /** Active profiles empty hint. */
  public static final String ACTIVE_PROFILES_EMPTY_HINT = "Active profiles empty hint";

  /** Active profiles hint. */
  public static final String ACTIVE_PROFILES_HINT = "Active profiles hint: {0}";

  /** Affected methods label. */
  public static final String AFFECTED_METHODS_LABEL = "Affected methods label";

  /** Already disposed. */
  public static final String ALREADY_DISPOSED = "Already disposed";

  /** Brief inlining label. */
  public static final String BRIEF_INLINING_LABEL = "Brief inlining label";

  /** Cannot create test file. */
  public static final String CANNOT_CREATE_TEST_FILE = "Cannot create test file: {0}";

  /** Class browser title. */
  public static final String CLASS_BROWSER_TITLE = "Class browser title";

  /** Class hint. */
  public static final String CLASS_HINT = "Class hint";

  /** Class started. */
  public static final String CLASS_STARTED = "Class started: {0}";

  /** Combiner failed. */
  public static final String COMBINER_FAILED = "Combiner failed";

  /** Combiner failed title. */
  public static final String COMBINER_FAILED_TITLE = "Combiner failed title";

  /** Configuration type not found. */
  public static final String CONFIGURATION_TYPE_NOT_FOUND = "Configuration type not found";

  /** Create tests limit. */
  public static final String CREATE_TESTS_LIMIT = "Create tests limit";

  /** Custom inlining label. */
  public static final String CUSTOM_INLINING_LABEL = "Custom inlining label";

  /** Debug meta load failed. */
  public static final String DEBUG_META_LOAD_FAILED = "Debug meta load failed";

  /** Debug meta not found. */
  public static final String DEBUG_META_NOT_FOUND = "Debug meta not found";

  /** Default run configuration name. */
  public static final String DEFAULT_RUN_CONFIGURATION_NAME = "Default run configuration name";

  /** Detail failures title. */
  public static final String DETAIL_FAILURES_TITLE = "Detail failures title: {0}";

  /** Disable sandboxing warning. */
  public static final String DISABLE_SANDBOXING_WARNING = "Disable sandboxing warning";

  /** Email placeholder. */
  public static final String EMAIL_PLACEHOLDER = "Email placeholder";

  /** Empty name template. */
  public static final String EMPTY_NAME_TEMPLATE = "Empty name template";

  /** Empty target message template. */
  public static final String EMPTY_TARGET_MESSAGE_TEMPLATE = "Empty target message template: {0}";

  /** Empty target title. */
  public static final String EMPTY_TARGET_TITLE = "Empty target title";

  /** Environment check finished. */
  public static final String ENVIRONMENT_CHECK_FINISHED = "Environment check finished";

  /** Error message. */
  public static final String ERROR_MESSAGE = "Error message";

  /** Exception header. */
  public static final String EXCEPTION_HEADER = "Exception header";

  /** Expired license key. */
  public static final String EXPIRED_LICENSE_KEY = "Expired license key";

  /** Failed to delete file. */
  public static final String FAILED_TO_DELETE_FILE = "Failed to delete file: {0}";

  /** Failures title. */
  public static final String FAILURES_TITLE = "Failures title: {0}";

  /** Failure title. */
  public static final String FAILURE_TITLE = "Failure title";

  /** Feedback dialog title. */
  public static final String FEEDBACK_DIALOG_TITLE = "Feedback dialog title";

  /** Generation aborted. */
  public static final String GENERATION_ABORTED = "Generation aborted";

  /** Generation started. */
  public static final String GENERATION_STARTED = "Generation started: {0}";

  /** Help follow link format. */
  public static final String HELP_FOLLOW_LINK_FORMAT = "Help follow link format";

  /** Help follow link text. */
  public static final String HELP_FOLLOW_LINK_TEXT = "Help follow link text";

  /** Highlighted marker. */
  public static final String HIGHLIGHTED_MARKER = "Highlighted marker";

  /** Insertion not supported. */
  public static final String INSERTION_NOT_SUPPORTED = "Insertion not supported";

  /** Invalid class name template. */
  public static final String INVALID_CLASS_NAME_TEMPLATE = "Invalid class name template";

  /** Invalid license key. */
  public static final String INVALID_LICENSE_KEY = "Invalid license key";

  /** Invalid method name template. */
  public static final String INVALID_METHOD_NAME_TEMPLATE = "Invalid method name template";

  /** Invalid path format. */
  public static final String INVALID_PATH_FORMAT = "Invalid path format";

  /** License activation error. */
  public static final String LICENSE_ACTIVATION_ERROR = "License activation error";

  /** License check error. */
  public static final String LICENSE_CHECK_ERROR = "License check error";

  /** License info title. */
  public static final String LICENSE_INFO_TITLE = "License info title";

  /** License key load error. */
  public static final String LICENSE_KEY_LOAD_ERROR = "License key load error";

  /** License key text. */
  public static final String LICENSE_KEY_TEXT = "License key text";

  /** License key title. */
  public static final String LICENSE_KEY_TITLE = "License key title";

  /** License limit details. */
  public static final String LICENSE_LIMIT_DETAILS = "License limit details: {0}, {1}";

  /** License limit title. */
  public static final String LICENSE_LIMIT_TITLE = "License limit title";

  /** License status error. */
  public static final String LICENSE_STATUS_ERROR = "License status error";

  /** License status text. */
  public static final String LICENSE_STATUS_TEXT = "License status text";

  /** License status title. */
  public static final String LICENSE_STATUS_TITLE = "License status title";

  /** Limited target item. */
  public static final String LIMITED_TARGET_ITEM = "Limited target item: {0}";

  /** Many targets name template. */
  public static final String MANY_TARGETS_NAME_TEMPLATE = "Many targets name template: {0}, {1}, {2}";

  /** Methods and failures message. */
  public static final String METHODS_AND_FAILURES_MESSAGE = "Methods and failures message: {0}, {1}";

  /** Methods title. */
  public static final String METHODS_TITLE = "Methods title: {0}";

  /** Method hint. */
  public static final String METHOD_HINT = "Method hint";

  /** Method list dialog title. */
  public static final String METHOD_LIST_DIALOG_TITLE = "Method list dialog title";

  /** Method not inserted. */
  public static final String METHOD_NOT_INSERTED = "Method not inserted";

  /** Method started. */
  public static final String METHOD_STARTED = "Method started: {0}";

  /** Missing configuration factory. */
  public static final String MISSING_CONFIGURATION_FACTORY = "Missing configuration factory";

  /** Missing module content. */
  public static final String MISSING_MODULE_CONTENT = "Missing module content";

  /** Missing module failure. */
  public static final String MISSING_MODULE_FAILURE = "Missing module failure";

  /** Missing module title. */
  public static final String MISSING_MODULE_TITLE = "Missing module title";

  /** Next button. */
  public static final String NEXT_BUTTON = "Next button";

  /** Notification failed format. */
  public static final String NOTIFICATION_FAILED_FORMAT = "Notification failed format";

  /** Notification group. */
  public static final String NOTIFICATION_GROUP = "Cover";

  /** Notification group id. */
  public static final String NOTIFICATION_GROUP_ID = "Cover";

  /** No failures message. */
  public static final String NO_FAILURES_MESSAGE = "No failures message";

  /** No methods message. */
  public static final String NO_METHODS_MESSAGE = "No methods message";

  /** No methods selected message. */
  public static final String NO_METHODS_SELECTED_MESSAGE = "No methods selected message";

  /** No methods selected title. */
  public static final String NO_METHODS_SELECTED_TITLE = "No methods selected title";

  /** No methods to test failure. */
  public static final String NO_METHODS_TO_TEST_FAILURE = "No methods to test failure";

  /** No refactoring needed. */
  public static final String NO_REFACTORING_NEEDED = "No refactoring needed";

  /** No targets name. */
  public static final String NO_TARGETS_NAME = "No targets name";

  /** Offline activation instructions. */
  public static final String OFFLINE_ACTIVATION_INSTRUCTIONS = "Offline activation instructions: {0}, {1}";

  /** Offline activation instructions title. */
  public static final String OFFLINE_ACTIVATION_INSTRUCTIONS_TITLE = "Offline activation instructions title";

  /** Offline activation title. */
  public static final String OFFLINE_ACTIVATION_TITLE = "Offline activation title";

  /** Offline mode suffix. */
  public static final String OFFLINE_MODE_SUFFIX = "Offline mode suffix";

  /** Online activation title. */
  public static final String ONLINE_ACTIVATION_TITLE = "Online activation title";

  /** Only failures message. */
  public static final String ONLY_FAILURES_MESSAGE = "Only failures message: {0}";

  /** Package chooser title. */
  public static final String PACKAGE_CHOOSER_TITLE = "Package chooser title";

  /** Package hint. */
  public static final String PACKAGE_HINT = "Package hint";

  /** Prefix hint. */
  public static final String PREFIX_HINT = "Prefix hint";

  /** Prefix kind name. */
  public static final String PREFIX_KIND_NAME = "Prefix kind name";

  /** Prepare aborted. */
  public static final String PREPARE_ABORTED = "Prepare aborted";

  /** Prepare finished. */
  public static final String PREPARE_FINISHED = "Prepare finished";

  /** Previous button. */
  public static final String PREVIOUS_BUTTON = "Previous button";

  /** Privacy notice. */
  public static final String PRIVACY_NOTICE = "Privacy notice: {0}";

  /** Private methods details. */
  public static final String PRIVATE_METHODS_DETAILS = "Private methods details: {0}";

  /** Private methods title. */
  public static final String PRIVATE_METHODS_TITLE = "Private methods title: {0}";

  /** Properties load error. */
  public static final String PROPERTIES_LOAD_ERROR = "Properties load error";

  /** Refactoring applied. */
  public static final String REFACTORING_APPLIED = "Refactoring applied: {0}";

  /** Refactor failed. */
  public static final String REFACTOR_FAILED = "Refactor failed";

  /** Refactor starting. */
  public static final String REFACTOR_STARTING = "Refactor starting";

  /** Report action text. */
  public static final String REPORT_ACTION_TEXT = "Report action text";

  /** Report finished. */
  public static final String REPORT_FINISHED = "Report finished";

  /** Report mail failed. */
  public static final String REPORT_MAIL_FAILED = "Report mail failed";

  /** Report mail uri. */
  public static final String REPORT_MAIL_URI = "Report mail uri: {0}";

  /** Report send failed. */
  public static final String REPORT_SEND_FAILED = "Report send failed";

  /** Report sent. */
  public static final String REPORT_SENT = "Report sent";

  /** Run configuration description. */
  public static final String RUN_CONFIGURATION_DESCRIPTION = "Run configuration description";

  /** Run configuration display name. */
  public static final String RUN_CONFIGURATION_DISPLAY_NAME = "Run configuration display name";

  /** Run configuration name template. */
  public static final String RUN_CONFIGURATION_NAME_TEMPLATE = "Run configuration name template";

  /** Run configuration title. */
  public static final String RUN_CONFIGURATION_TITLE = "Run configuration title";

  /** Run state error. */
  public static final String RUN_STATE_ERROR = "Run state error";

  /** Run task progress text. */
  public static final String RUN_TASK_PROGRESS_TEXT = "Run task progress text";

  /** Run task title. */
  public static final String RUN_TASK_TITLE = "Run task title";

  /** Sandboxing troubleshooting. */
  public static final String SANDBOXING_TROUBLESHOOTING = "Sandboxing troubleshooting: {0}";

  /** Settings display name. */
  public static final String SETTINGS_DISPLAY_NAME = "Settings display name";

  /** Settings hint. */
  public static final String SETTINGS_HINT = "Settings hint: {0}";

  /** Support messages title. */
  public static final String SUPPORT_MESSAGES_TITLE = "Support messages title: {0}";

  /** Suppress warnings empty hint. */
  public static final String SUPPRESS_WARNINGS_EMPTY_HINT = "Suppress warnings empty hint";

  /** Suppress warnings multiple hint. */
  public static final String SUPPRESS_WARNINGS_MULTIPLE_HINT = "Suppress warnings multiple hint: {0}";

  /** Suppress warnings single hint. */
  public static final String SUPPRESS_WARNINGS_SINGLE_HINT = "Suppress warnings single hint: {0}";

  /** Target kind hint. */
  public static final String TARGET_KIND_HINT = "Target kind hint";

  /** Target not found message template. */
  public static final String TARGET_NOT_FOUND_MESSAGE_TEMPLATE = "Target not found message template";

  /** Target not found title template. */
  public static final String TARGET_NOT_FOUND_TITLE_TEMPLATE = "Target not found title template: {0}";

  /** Testable reason. */
  public static final String TESTABLE_REASON = "Testable reason: {0}";

  /** Test file not available. */
  public static final String TEST_FILE_NOT_AVAILABLE = "Test file not available";

  /** Test file not available title. */
  public static final String TEST_FILE_NOT_AVAILABLE_TITLE = "Test file not available title";

  /** Test not inserted title. */
  public static final String TEST_NOT_INSERTED_TITLE = "Test not inserted title";

  /** Test root not found. */
  public static final String TEST_ROOT_NOT_FOUND = "Test root not found: {0}";

  /** Two targets name template. */
  public static final String TWO_TARGETS_NAME_TEMPLATE = "Two targets name template: {0}, {1}";

  /** Upgrade request html offline mode. */
  public static final String UPGRADE_REQUEST_HTML_OFFLINE_MODE = "Upgrade request html offline mode";

  /** Usage counter valid. */
  public static final String USAGE_COUNTER_VALID = "Usage counter valid";

  /** Usage counter valid offline. */
  public static final String USAGE_COUNTER_VALID_OFFLINE = "Usage counter valid offline";

  /** Verbose inlining label. */
  public static final String VERBOSE_INLINING_LABEL = "Verbose inlining label";

  /** Vm parameters hint. */
  public static final String VM_PARAMETERS_HINT = "Vm parameters hint";

  /** Whats new load failed message. */
  public static final String WHATS_NEW_LOAD_FAILED_MESSAGE = "Whats new load failed message: {0}";

  /** Whats new load failed title. */
  public static final String WHATS_NEW_LOAD_FAILED_TITLE = "Whats new load failed title";

  /** Whats new tab title. */
  public static final String WHATS_NEW_TAB_TITLE = "Whats new tab title";

  /** Write tests. */
  public static final String WRITE_TESTS = "Write tests";

  /** Write tests for. */
  public static final String WRITE_TESTS_FOR = "Write tests for: {0}";

  /** Default detail text. */
  public static final String defaultDetailText = "Default detail text";

  /** Error status text. */
  public static final String errorStatusText = "Error status text";

  /** Fix all button text. */
  public static final String fixAllButtonText = "Fix all button text";

  /** Fix available text. */
  public static final String fixAvailableText = "Fix available text";

  /** Fix button text. */
  public static final String fixButtonText = "Fix button text";

  /** Initial status text. */
  public static final String initialStatusText = "Initial status text";

  /** Issues title. */
  public static final String issuesTitle = "Issues title";

  /** Notification group id. */
  public static final String notificationGroupId = "Cover";

  /** Progress title. */
  public static final String progressTitle = "Progress title";

  /** Skeleton action text. */
  public static final String skeletonActionText = "Skeleton action text";

  /** Stage environment check. */
  public static final String stageEnvironmentCheck = "Stage environment check";

  /** Stage prepare. */
  public static final String stagePrepare = "Stage prepare";

  /** Stage root. */
  public static final String stageRoot = "Stage root";

  /** Stage write. */
  public static final String stageWrite = "Stage write";

  /** Success status text. */
  public static final String successStatusText = "Success status text";

  /** Success title. */
  public static final String successTitle = "Success title";

  /** Uncaught exception format. */
  public static final String uncaughtExceptionFormat = "Uncaught exception format";

  /** Warning status text. */
  public static final String warningStatusText = "Warning status text";
}
