/*
 * Holds the text used in log lines and exception messages as public static String fields. When the
 * class is initialised, Eclipse NLS's initializeMessages reads the properties bundle named by
 * BUNDLE_NAME. It assigns each entry to the field whose name equals the entry's key, so field
 * names and property keys must match exactly. Callers read the fields directly. Where a message
 * has placeholders, callers fill them with MessageFormat.format or pass the text to an SLF4J
 * logger with arguments.
 */
package com.zalviren.cover.i18n;

import org.eclipse.osgi.util.NLS;

/**
 * None of the shown code creates an instance of this class. Its Class object is handed to NLS,
 * which fills the static fields by reflection.
 */
public class Messages {
    /**
     * This is a dotted base name, which NLS resolves on the classpath to messages.properties in
     * this package, trying locale-specific variants of that file first. The trailing marker tells
     * Eclipse's string externalisation check to ignore this literal.
     */
    private static final String BUNDLE_NAME = "com.zalviren.cover.i18n.messages"; //$NON-NLS-1$

    /**
     * Every field must stay public, static and non-final, because NLS assigns the fields by
     * reflection during class initialisation and cannot set a final field. A field without a
     * matching key gets NLS's missing-message placeholder text instead of a translation. Renaming
     * a field therefore means renaming its key in every properties file of the bundle.
     */
    public static String await_interrupted;

    public static String await_failed;

    public static String cancellation_interrupted;

    public static String cannot_clear_countly_cache;

    public static String cannot_create_countly_cache_directory;

    public static String cannot_get_countly_logger;

    public static String cannot_retrieve_assertion_suggestion_client;

    public static String combination_failed_title;

    public static String exceptions_a_does_not_match_b;

    public static String exceptions_analysis_cancelled;
    public static String exceptions_bad_event_count;
    public static String exceptions_bad_event_name;
    public static String exceptions_build_classes_maven_artifact_provision;
    public static String exceptions_build_failed;
    public static String exceptions_build_interrupted;
    public static String exceptions_cannot_connect_to_analysis_with_id;
    public static String exceptions_cannot_count_jar_methods;
    public static String exceptions_cannot_discover_artifacts;
    public static String exceptions_cannot_find_analysis_to_resume;
    public static String exceptions_cannot_generate_api_client;
    public static String exceptions_cannot_generate_test_class_name;
    public static String exceptions_cannot_get_dependencies_classpath;

    public static String exceptions_cannot_get_listing_for_path_with_path;

    public static String exceptions_cannot_get_module_classpath;
    public static String exceptions_cannot_parse_jsonnode;

    public static String exceptions_cannot_read_settings_from_file;

    public static String exceptions_cannot_reinitialise_analytics;

    public static String exceptions_cannot_resume_analysis;

    public static String exceptions_command_not_found_in_path_with_path;

    public static String exceptions_connection_to_host_timeout;

    public static String exceptions_could_not_consume_test_run_output;
    /**
     * PreparationTask.run throws a BuildException with this message when the coverage provider
     * fails with a CoverageException or IOException, keeping that exception as the cause.
     */
    public static String exceptions_could_not_get_coverage;

    public static String exceptions_could_not_parse_server_response;

    public static String exceptions_could_not_upload_jar_files;

    public static String exceptions_disable_hostname_checks;

    public static String exceptions_encountered_error_generic;

    public static String exceptions_error_connecting_streams;
    public static String exceptions_error_running_build;

    public static String exceptions_error_running_tests;
    public static String exceptions_failed_to_cancel_index_updater;

    public static String exceptions_failed_to_clean_up_file;

    public static String exceptions_failed_to_close_index;

    public static String exceptions_failed_to_delete_index;

    public static String exceptions_failed_to_get_junit4_version;

    public static String exceptions_failed_to_get_junit5_version;

    public static String exceptions_failed_to_parse_junit_version;

    public static String exceptions_failed_to_produce_analysissettings;
    public static String exceptions_failed_to_retrieve_results_from_server;

    public static String exceptions_https_not_configured;

    public static String exceptions_index_closed_while_getting_directory;

    public static String exceptions_invalid_host;
    public static String exceptions_invalid_json;
    public static String exceptions_invalid_json_field_with_field;
    public static String exceptions_invalid_phaser_config_json;

    public static String exceptions_maven_executable_not_found;
    public static String exceptions_maven_executable_not_valid;
    public static String exceptions_maven_not_found;
    public static String exceptions_missing_build_jar;
    public static String exceptions_missing_fat_jar;

    public static String exceptions_no_build_artifacts;

    public static String exceptions_no_initial_phase;
    public static String exceptions_no_projects_to_build;

    /**
     * PreparationTask.run throws a BuildException with this message when the analysis has a null
     * or empty list of project systems. The check runs before any callback or coverage work
     * starts.
     */
    public static String exceptions_nothing_to_analyse;

    public static String exceptions_only_prefix_or_postfix_empty;

    public static String exceptions_param_not_valid_objectnode;
    public static String exceptions_prefix_postfix_cannot_be_null;

    public static String exceptions_test_run_failed_with_output;

    public static String exceptions_test_run_interrupted;

    public static String exceptions_tir_index_unavailable;

    public static String exceptions_url_is_invalid_host;

    public static String failed_to_establish_connection_to_fuzztest_service;
    public static String failure_in_class_loader_used_for_testability_checks;
    public static String fatal_fuzztest_error;
    public static String index_watcher_launch_failed;
    public static String info_generation_method_commence;

    public static String info_generation_method_progress;

    public static String info_generation_run_commence_title;

    public static String info_generation_run_commence_content;

    public static String info_generation_run_complete_title;
    public static String info_generation_run_complete_content_multiple;

    public static String info_generation_run_complete_content_single;

    public static String info_preparation;

    public static String info_some_tests_filtered_content;

    public static String info_some_tests_filtered_title;

    public static String junit_version_finder_cannot_create_maven_model;

    public static String junit_version_finder_cannot_open_jar;

    public static String junit_version_finder_cannot_read_resource;

    /**
     * JUnitVersionFinder passes this text to an SLF4J warn call with the single argument 5.0.0.
     * Any placeholder here is therefore filled with SLF4J's {} syntax, not MessageFormat's indexed
     * form.
     */
    public static String junit_version_finder_use_junit5_default;

    public static String load_file_map_failed;

    public static String load_phaser_config_failed;

    public static String log_allow_insecure_connections;

    public static String log_allow_insecure_https;

    public static String log_allow_secure_connections;
    public static String log_analysis_complete_with_boolean;

    public static String log_analysis_complete_with_item;

    public static String log_analysis_error_status_with_items;
    public static String log_analysis_error_tostring;

    public static String log_analysis_hashcode_with_hashcode;

    public static String log_analysis_id_with_id;

    public static String log_analysis_new_fragment_stats_with_item;

    public static String log_analysis_system_identity_with_hashcode;
    public static String log_analysis_update_status_with_items;

    public static String log_api_version_with_version;
    public static String log_attempt_to_filter_java_options_with_attempt;
    public static String log_base_path;
    public static String log_cancelled;
    public static String log_cannot_generate_essential_test_for;
    public static String log_cannot_generate_essential_test_message;
    public static String log_cannot_load_keystore;
    public static String log_cannot_read_jar;
    public static String log_cannot_read_json_settings;
    public static String log_complete;
    public static String log_connection_read_with_ms;
    public static String log_connection_timeout_with_ms;
    public static String log_connection_url_with_name;
    public static String log_could_not_create_process_with_exception;
    public static String log_countly_event_not_valid;
    public static String log_countly_session_not_active;
    public static String log_countly_sleep_interrupted;
    public static String log_created_new_process_with_options_boolean;

    public static String log_disabling_hostname_checks;

    public static String log_failed_to_find_source_matching_with_components;

    public static String log_failed_to_get_operating_system_information;
    public static String log_generate_test_class_summary_with_items;
    public static String log_initialisation;

    public static String log_java_options_original_value_with_value;
    public static String log_lock_hashcode;
    public static String log_lock_identity;
    public static String log_main_thread_finished;
    public static String log_maven_output_contains_marker;
    public static String log_maven_validity_check_failed_with_exit_code_and_output;

    public static String log_maven_validity_check_interrupted;

    public static String log_maven_validity_check_interrupted_with_output;

    public static String log_new_java_options_with_options;

    public static String log_no_analytics_permission;
    public static String log_no_ssl_checks;
    public static String log_non_testable_essential_test_advice;
    public static String log_non_testable_essential_test_message;
    public static String log_non_testable_essential_test_skipping;
    /**
     * LogAspect formats this with MessageFormat.format, passing the join point's signature text as
     * argument {0}, before the advised method runs. Because MessageFormat rules apply, a single
     * quote in a translation must be doubled to appear literally.
     */
    public static String log_on_invocation_enter;
    /**
     * This is formatted the same way as the entry message. It is logged at error level together
     * with the thrown exception, which LogAspect then rethrows unchanged.
     */
    public static String log_on_invocation_error;
    /**
     * This is logged only after the advised method returns normally. When the method throws, the
     * error message is written instead, so each invocation logs either exit or error, never both.
     */
    public static String log_on_invocation_exit;
    public static String log_partial_results_error;
    public static String log_progress_incrementing_thread_interrupted;
    public static String log_read_build_artifact;
    public static String log_result_java_options_contents_with_output;

    public static String log_running_state;

    public static String log_server_version_with_version;
    public static String log_setup_analysis;

    public static String log_starting;

    public static String log_status_response_error;

    public static String log_task_submitted;

    public static String log_time_estimate_per_method_with_number;

    public static String log_unexpected_tag;
    public static String log_uploading;

    public static String log_version_check;

    public static String log_version_command_failed_with_output;
    public static String log_waiting;

    public static String log_while_counting_methods_with_exception;
    public static String log_while_fetching_server_version;
    public static String package_already_exists;

    public static String pulse_tasks_incomplete;
    public static String pulse_tasks_failed;

    public static String reachability_test_error;

    public static String tasks_detecting_existing_coverage;

    public static String tasks_detecting_new_coverage;
    public static String tasks_generation;
    public static String tasks_preparation;
    public static String tasks_resume;

    public static String telemetry_shutdown_failed;

    public static String telemetry_submission_failed;

    public static String unable_to_write_tests_content;
    public static String unable_to_write_tests_title;
    public static String warnings_all_tests_filtered_content;
    public static String warnings_all_tests_filtered_title;
    public static String warnings_backend_error_content;
    public static String warnings_backend_error_title;
    public static String warnings_no_tests_generated_content;
    /**
     * The static initializer below runs on the first access to any field of this class. No other
     * class can therefore read these fields before NLS has assigned them.
     */
    public static String warnings_no_tests_generated_title;

    static {
        // initialise messages
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
