package com.zalviren.intellij.plugin.writetests;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.events.GenerationRunnerFactory;
import com.zalviren.cover.events.ReportingListener;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.report.ReportingTestGenerationListener;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.cover.report.TextualReportGenerator;
import com.zalviren.cover.sandbox.loading.SandboxClassLoader;
import com.zalviren.cover.setup.SetupPipeline;
import com.zalviren.cover.testrun.SandboxHolder;
import com.zalviren.cover.testrun.TestSandbox;
import com.zalviren.intellij.plugin.core.ProjectModuleLocator;
import com.zalviren.intellij.plugin.listeners.NestedGenerationListener;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfig;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.setup.TestGenerationPipeline;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The generation part of a write-tests run: adds the reporting listeners to the run's listener,
 * works out the settings of the run, then generates the tests and inserts them into the project.
 * WriteTestsTask calls {@link #generate} after {@code context.addListener(listener)} once the
 * generation code compiles.
 */
public final class WriteTestsGeneration {

  private WriteTestsGeneration() {
  }

  static void generate(
      WriteTestsTask task,
      Application application,
      Project project,
      Module module,
      CoverRunConfiguration configuration,
      boolean skeletonTestsOnly,
      TelemetryService telemetry,
      AnalyticsSink sink,
      TestGenerationReportManager reportManager,
      CompositeListener listener,
      GenerationContext context) {
    final LogAppenders logAppenders = LogAppenders.fromConfiguredAppenders();
    final List<Member> members =
        configuration.getMethodNames().stream().map(Member::parse).collect(Collectors.toList());
    listener
        .addListener(new ReportingListener(sink, reportManager, skeletonTestsOnly))
        .addListener(new ReportingTestGenerationListener(
            new WriteTestsTask.ReportManager(task, logAppenders),
            new TextualReportGenerator(members, reportManager)))
        .addListener(new NestedGenerationListener(project, logAppenders));
    final SetupPipeline<Configuration> pipeline = TestGenerationPipeline.create(
        listener,
        context,
        new ProjectRunner(project),
        project,
        module,
        application.getService(CoverSettingsConfig.class),
        Optional.ofNullable(configuration.getJvmArgs()).orElse(""),
        configuration.getEnvs(),
        configuration.isPassParentEnvs(),
        skeletonTestsOnly);
    pipeline.run();
    // The pipeline reports why it found no settings through the listener.
    final Optional<Configuration> settings = pipeline.getConfig();
    if (!settings.isPresent()) {
      return;
    }
    try (AnalysisSession session = new AnalysisSession(settings.get());
        SandboxHolder sandboxes = sandboxes(session)) {
      // the run's methods and module (of the open project, as the insertion finds it again), and
      // the sandboxes, which the run's driver reads from the session
      session.setReflectedClasses(members);
      session.setModule(ProjectModuleLocator.toReference(project, module));
      session.setSandboxHolder(sandboxes);
      new GenerationRunnerFactory()
          .create(session, context, sink, session.getCombinerEnvironment(), null, listener,
              logAppenders)
          .execute();
    }
    telemetry.markTestsGenerated();
  }

  /**
   * The sandboxes the run's tests are run in, each over its own loader of the class path and of
   * the session's cache directory, where the verified tests are compiled.
   */
  public static SandboxHolder sandboxes(AnalysisSession session) {
    return new SandboxHolder(() -> new TestSandbox(new SandboxClassLoader(
        session.getClasspath().withFullEntries(session.getCacheDirectory())),
        session.getTestFramework()));
  }
}
