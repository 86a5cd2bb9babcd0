/*
 * Works out where the module's JSON report is written and whether reporting is on, using the
 * detected working directory and environment variables. The report path is always computed and
 * stored. The enabled flag only selects the debug log line and sets the enable fact.
 */
package com.zalviren.intellij.plugin.setup;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_ENABLE_REPORT;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_ENVIRONMENT_VARIABLES;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_REPORT_FILE;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_WORKING_DIRECTORY;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.Module;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Sets the {@link CommonsFacts#SPECIFIED_REPORT_FILE}.
 */
public class ReportFileDetector extends FactDetector {

  private static Logger log = LogConfig.getLoggerFor(ReportFileDetector.class);
  private final Module module;
  private final ProjectRunner executor;

  public ReportFileDetector(final Module module, ProjectRunner executor) {
    super(
        builder().requires(SPECIFIED_WORKING_DIRECTORY, SPECIFIED_ENVIRONMENT_VARIABLES)
            .provides(SPECIFIED_ENABLE_REPORT, SPECIFIED_REPORT_FILE));
    this.module = module;
    this.executor = executor;
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    // Either of two sources turns the report on. The configured environment map accepts "true" in
    // any case, such as "TRUE", while the process environment must hold exactly "true".
    Map<String, String> envVars = SPECIFIED_ENVIRONMENT_VARIABLES.getValue(store).get();
    Path workingDirectory = SPECIFIED_WORKING_DIRECTORY.getValue(store).get();

    // Retrieve whether or not the report is enabled
    boolean enabled =
        (envVars.containsKey("DIFFBLUE_REPORT_FILE")
            && envVars.get("DIFFBLUE_REPORT_FILE").equalsIgnoreCase("true")
            || "true".equals(System.getenv("DIFFBLUE_REPORT_FILE")));

    Path reportFile =
        executor.readAction(
            () -> {
              String reportsDirectory = ".diffblue/reports/";
              // The module name's dotted parts decide the file name. For example, "proj.sub.main"
              // in project "proj" gives "sub_main_report.json", and "proj.main" in project "proj"
              // gives "report.json". "lib.main" in project "proj" gives "main_report.json", and a
              // dot-free name "app" gives "report.json".
              String[] parts = module.getName().split("\\.");
              String reportName =
                  reportsDirectory
                      + (parts.length > 1
                              && (parts.length != 2
                                  || !parts[0].equals(module.getProject().getName()))
                          ? String.join("_", Arrays.copyOfRange(parts, 1, parts.length))
                              + "_report.json"
                          : "report.json");
              // Any dotted module name resolves against the project base path, even when it
              // collapses to report.json. Only a dot-free name uses the detected working
              // directory.
              if (parts.length > 1) {
                return Paths.get(module.getProject().getBasePath()).resolve(reportName);
              } else {
                return workingDirectory.resolve(reportName);
              }
            });

    // The path is stored even when reporting is disabled, so the file fact is always set.
    SPECIFIED_REPORT_FILE.setValue(store, reportFile);

    if (!enabled) {
      log.debug(
          "{} is not set or is not true. Local env value: {}, System env value: {}",
          "DIFFBLUE_REPORT_FILE",
          envVars.get("DIFFBLUE_REPORT_FILE"),
          System.getenv("DIFFBLUE_REPORT_FILE"));
    } else {
      log.debug("Report file: {}", reportFile);
    }
    SPECIFIED_ENABLE_REPORT.setValue(store, enabled);
  }
}
