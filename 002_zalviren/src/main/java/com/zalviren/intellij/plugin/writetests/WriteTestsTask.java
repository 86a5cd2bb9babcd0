package com.zalviren.intellij.plugin.writetests;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exceptionreporting.MessageVisibility;
import com.zalviren.cover.license.LicenseLimitListener;
import com.zalviren.cover.license.api.LicenseManager2;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.cover.report.VerboseTextualReportManager;
import com.zalviren.intellij.plugin.actions.runpolicy.LicenseRunPolicy;
import com.zalviren.intellij.plugin.actions.runpolicy.MultipleTargetsRunPolicy;
import com.zalviren.intellij.plugin.actions.runpolicy.RunGate;
import com.zalviren.intellij.plugin.actions.runpolicy.TargetResolver;
import com.zalviren.intellij.plugin.core.JvmTarget;
import com.zalviren.intellij.plugin.core.LicenseStatusHandler;
import com.zalviren.intellij.plugin.core.ModuleBuildEnvironment;
import com.zalviren.intellij.plugin.core.PsiElementResolver;
import com.zalviren.intellij.plugin.core.PsiMethodFinder;
import com.zalviren.intellij.plugin.core.TestGenerationSupport;
import com.zalviren.intellij.plugin.core.WriteTestsTaskTracker;
import com.zalviren.intellij.plugin.listeners.ProgressReportingListener;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.runconfigurations.RunConfigurationResolver;
import com.zalviren.intellij.plugin.task.BackgroundTasks;
import com.zalviren.intellij.plugin.telemetry.ActionSelectionCollector;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.telemetry.reporting.ErrorReportingListener;
import com.zalviren.intellij.plugin.threading.LicenseLimitCheck;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang3.function.TriFunction;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Writes tests for the target of a write-tests action, gutter action or run configuration: checks
 * the run policies and builds the target's module with the run's listeners; {@link
 * WriteTestsGeneration} then works out the settings of the run, generates the tests and inserts
 * them into the project while the IDE shows its progress.
 */
public final class WriteTestsTask extends BackgroundTasks.BackgroundTask {
  static final Logger logger = LogConfig.getLoggerFor(WriteTestsTask.class);

  @Nullable private final AnActionEvent event;
  @Nullable private final Runnable retry;
  private final boolean skeletonTestsOnly;
  @Nullable private final CoverRunConfiguration runConfiguration;
  @Nullable private final JvmTarget target;
  private final TriFunction<CoverRunConfiguration, TestGenerationReportManager, TelemetryService,
      TestGenerationListener> resultHandlerFactory;
  @Nullable private final GenerationContext generationContext;
  @Nullable private final LicenseManager2 license;
  private final Project project;
  @Nullable private final AnalyticsSink analytics;

  /**
   * @param event the action event whose selection is the target; null for a run configuration
   * @param retry runs the action again with the same event; null when there is no action
   * @param skeletonTestsOnly whether only skeleton tests are written
   * @param runConfiguration the run configuration to run; null to find or create the one of the
   *     event's selection
   * @param target the element the action is bound to; null to use the event's selection
   * @param resultHandlerFactory makes the listener that shows the results of the run
   * @param generationContext builds the module and gives its class path; null for the one of the
   *     target's module
   * @param license the licence to check; null for the licence of this installation
   * @param project the project the tests are written for
   * @param analytics the sink the run reports to; null for the telemetry service's sink
   */
  public WriteTestsTask(
      @Nullable AnActionEvent event,
      @Nullable Runnable retry,
      boolean skeletonTestsOnly,
      @Nullable CoverRunConfiguration runConfiguration,
      @Nullable JvmTarget target,
      TriFunction<CoverRunConfiguration, TestGenerationReportManager, TelemetryService,
          TestGenerationListener> resultHandlerFactory,
      @Nullable GenerationContext generationContext,
      @Nullable LicenseManager2 license,
      Project project,
      @Nullable AnalyticsSink analytics) {
    super(project, Messages2.WRITE_TESTS, Messages2.WRITE_TESTS, true);
    this.event = event;
    this.retry = retry;
    this.skeletonTestsOnly = skeletonTestsOnly;
    this.runConfiguration = runConfiguration;
    this.target = target;
    this.resultHandlerFactory = resultHandlerFactory;
    this.generationContext = generationContext;
    this.license = license;
    this.project = project;
    this.analytics = analytics;
  }

  /**
   * The task counts as running for the whole run, so the gutter offers no second run meanwhile.
   */
  @Override
  public void run(@NotNull ProgressIndicator indicator) {
    final Application application = ApplicationManager.getApplication();
    final WriteTestsTaskTracker tracker = application.getService(WriteTestsTaskTracker.class);
    tracker.start();
    try {
      writeTests(application, indicator);
    } finally {
      tracker.finish();
    }
  }

  private void writeTests(Application application, ProgressIndicator indicator) {
    // The selection cannot be resolved while the indexes are built: the action runs again once
    // they are ready.
    if (retry != null && DumbService.isDumb(project)) {
      DumbService.getInstance(project).runWhenSmart(retry);
      return;
    }
    final TelemetryService telemetry = application.getService(TelemetryService.class);
    telemetry.recordUse();
    final AnalyticsSink sink = analytics != null ? analytics : telemetry.getAnalytics();
    final TargetResolver resolver = event == null ? null : createResolver(event);
    final CoverRunConfiguration configuration = runConfiguration != null
        ? runConfiguration
        : new RunConfigurationResolver(project).findOrCreateConfiguration(resolver, true);

    try (LicenseManager2 licenseManager =
        license != null ? license : TestGenerationSupport.getLicense(sink)) {
      // A blocking policy that declines stops the run; the first declining one tells the user why.
      final RunGate gate = new RunGate(Arrays.asList(
          new TestGenerationSupport(),
          new MultipleTargetsRunPolicy(),
          new LicenseRunPolicy(licenseManager),
          new LicenseStatusHandler(licenseManager),
          new LicenseLimitCheck(licenseManager)));
      if (!gate.canProceed(resolver, configuration)) {
        gate.notifyFirst(sink, resolver, configuration);
        return;
      }

      final Module module = resolver != null
          ? configuration.findModule(resolver)
          : configuration.getConfigurationModule().getModule();
      final TestGenerationReportManager reportManager = new TestGenerationReportManager();
      final CompositeListener listener = new CompositeListener()
          .addListener(resultHandlerFactory.apply(configuration, reportManager, telemetry))
          .addListener(new LicenseLimitListener(licenseManager))
          .addListener(new ProgressReportingListener(indicator))
          .addListener(new ErrorReportingListener(telemetry.getErrorReporter()));
      // A policy that declined without blocking is told through the run's own messages.
      gate.notifyWithLogger(sink, listener, resolver, configuration);

      // Adding the listener builds the module, so its classes are current when analysed.
      final GenerationContext context =
          generationContext != null ? generationContext : new ModuleBuildEnvironment(project, module);
      context.addListener(listener);
      WriteTestsGeneration.generate(this, application, project, module, configuration, skeletonTestsOnly,
          telemetry, sink, reportManager, listener, context);
    }
  }

  private TargetResolver createResolver(AnActionEvent event) {
    final PsiMethodFinder finder = new PsiMethodFinder();
    final ActionSelectionCollector collector = new ActionSelectionCollector(DataManager.getInstance());
    return target == null
        ? new TargetResolver(finder, ModuleUtil::findModuleForPsiElement, event, collector,
            PsiElementResolver::forProject)
        : new TargetResolver(finder, ModuleUtil::findModuleForPsiElement, event, target, collector,
            PsiElementResolver::forProject);
  }

  /**
   * Report manager that forwards backend log messages to the slf4j logger of
   * {@link WriteTestsTask}. Messages shown only to support are logged at DEBUG
   * unless their level is WARN or higher.
   */
  static final class ReportManager extends VerboseTextualReportManager {
      ReportManager(
          WriteTestsTask writeTestsTask,
          LogAppenders appenders) {
          super(appenders);
      }

      /**
       * Example: a support-only INFO message goes to log.debug, while a support-only ERROR stays at
       * error.
       */
      @Override
      protected final void logMessage(LogLevel level, String message,
                                      MessageVisibility visibility) {
          if (visibility == MessageVisibility.SHOW_SUPPORT_ONLY) {
              // below WARN, support-only messages are logged at debug.
              final LogLevel logLevel =
                  level.isGreaterOrEqual(LogLevel.WARN) ? level : LogLevel.DEBUG;
              logToSlf4j(WriteTestsTask.logger, logLevel, message);
              return;
          }
          logToSlf4j(WriteTestsTask.logger, level, message);
      }

      /**
       * Map {@code com.zalviren.cover.logging.LogLevel} to {@code org.slf4j.Logger} method.
       */
      private static void logToSlf4j(Logger log, LogLevel level, String message) {
          // TRACE is dropped. A support-only TRACE message was already raised to DEBUG, so it is
          // logged, while a normal TRACE is not.
          switch (level) {
              case TRACE:
                  // not logged
                  break;
              case DEBUG:
                  log.debug(message);
                  break;
              case INFO:
                  log.info(message);
                  break;
              case WARN:
                  log.warn(message);
                  break;
              case ERROR:
                  log.error(message);
                  break;
              default:
                  // An unmapped level fails here only when assertions are enabled; otherwise the
                  // message is not logged.
                  assert false : "log level must map to logging method";
          }
      }
  }
}
