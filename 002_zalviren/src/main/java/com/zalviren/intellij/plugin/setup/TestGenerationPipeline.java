/*
 * Assembles the setup pipeline that prepares test generation for one module from the IDE settings
 * and the project state. create wraps the listener in a ProgressMessageLogger and supplies a
 * configuration factory. It also supplies a mapper that turns detected facts into an ordered map
 * of tool names to versions. It then registers the inherited default and alternate steps, the
 * specified settings, and a fixed sequence of detectors, validators and recommendation tasks
 * before calling build. Settings come from the config object, with the remaining options taken
 * from Configuration2 and CommonsDefaults.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.setup.SetupBuilder;
import com.zalviren.cover.setup.SetupListener;
import com.zalviren.cover.setup.SetupPipeline;
import com.zalviren.cover.checks.JavaVersionCheck;
import com.zalviren.cover.checks.MockCheck;
import com.zalviren.cover.detection.DiffblueRulesDetector;
import com.zalviren.cover.detection.JdkDetector;
import com.zalviren.cover.detection.SpecifiedOptionsFacts;
import com.zalviren.cover.detection.TraceDirectoryRule;
import com.zalviren.cover.recommendation.DiffblueRulesFilesRecommendation;
import com.zalviren.cover.recommendation.ErrorRecommendation;
import com.zalviren.cover.recommendation.SimpleErrorRecommendation;
import com.zalviren.cover.recommendation.TraceDirectoryRecommendation;
import com.zalviren.cover.recommendation.UnsupportedJavaVersionRecommendation;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.cover.utils.Strings;
import com.zalviren.dependency.build.BuildSystem;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfig;
import com.zalviren.intellij.plugin.preferences.TestFrameworkType;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Defines all steps required to run the tests generation. */
@SuppressWarnings("unchecked")
public final class TestGenerationPipeline extends SetupBuilder<Configuration> {

  /**
   * The constructor is private, so pipelines are only obtained through create.
   */
  private TestGenerationPipeline(
      SetupListener listener,
      Function<FactStore, Optional<Configuration>> configFactory,
      Function<FactStore, Map<String, String>> settingsMapper) {
    super(listener, configFactory, settingsMapper);
  }

  /**
   * Creates the steps for generating the tests for the given <code>module</code>, using all
   * <code>config</code> and reporting the progress to the <code>listener</code>.
   *
   * @param listener the listener used to report the progress
   * @param classpathSource the entity capable of providing the effective classpath used
   * @param readRunner runs methods in read actions
   * @param project the project being tested
   * @param module the module being tested
   * @param config the configuration, as defined in the settings
   * @param generationCommand the command from which additional information will be extracted
   * @param environmentVariables collection of all defined environment variables
   * @param includeSystemEnvironmentVariables if true, include system environment variables
   * @param skeletonTestsOnly if true, only create skeleton tests
   * @return the pipeline for running test generation
   */
  public static SetupPipeline<Configuration> create(
      TestGenerationListener listener,
      GenerationContext classpathSource,
      ProjectRunner readRunner,
      Project project,
      Module module,
      CoverSettingsConfig config,
      String generationCommand,
      Map<String, String> environmentVariables,
      boolean includeSystemEnvironmentVariables,
      boolean skeletonTestsOnly) {

    // Both flags are passed to SpecifiedOptionsFacts, and exactly one of them is true: skeleton
    // tests are either the only output or a fallback.
    boolean skeletonTestsAsFallback = !skeletonTestsOnly;

    // Comma-separated setting strings become lists for the options fact.
    List<String> allowedJNIs = Strings.splitCommaList(config.getAllowedJNIs());
    List<String> activeProfiles = Strings.splitCommaList(config.getActiveProfiles());
    List<String> perMethodWarningSuppressions =
        Strings.splitCommaList(config.getPerMethodWarningSuppression());

    TestGenerationPipeline pipeline =
        new TestGenerationPipeline(
            new ProgressMessageLogger(listener),
            SetupBuilder::createConfiguration,
            factStore -> {
              // LinkedHashMap keeps entries in insertion order: Java, JUnit, Mockito, the build
              // system, then each recommended dependency.
              Map<String, String> settingsMap = new LinkedHashMap<>();

              // Each entry is added only after allHaveValues confirms its fact, which guards the
              // get call that follows.
              if (factStore.allHaveValues(ConfigKeys.DETECTED_JAVA_VERSION)) {
                settingsMap.put(
                    "Java Version", ConfigKeys.DETECTED_JAVA_VERSION.getValue(factStore).get().toString());
              }

              if (factStore.allHaveValues(ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT)) {
                settingsMap.put(
                    "JUnit Version",
                    ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT.getValue(factStore).get().getVersion()
                        .toString());
              }

              // This uses the same key as the JUnit entry above. When both facts have values, the
              // Jupiter API version replaces the earlier value but keeps that entry's position.
              if (factStore.allHaveValues(ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API)) {
                settingsMap.put(
                    "JUnit Version",
                    ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(factStore).get()
                        .getVersion().toString());
              }

              if (factStore.allHaveValues(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)) {
                settingsMap.put(
                    "Mockito Version",
                    CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getValue(factStore).get().getVersion()
                        .toString());
              }

              // A version appears only for GRADLE or MAVEN and only when both the name fact and
              // the version fact pass the check; UNKNOWN adds nothing.
              if (factStore.allHaveValues(ConfigKeys.SELECTED_BUILD_SYSTEM_NAME)
                  && factStore.allHaveValues(ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION)) {

                if (ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(factStore).get()
                    .equals(BuildSystem.GRADLE)) {
                  settingsMap.put(
                      "Gradle Version",
                      ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION.getValue(factStore).get().toString());
                } else if (ConfigKeys.SELECTED_BUILD_SYSTEM_NAME
                    .getValue(factStore)
                    .get()
                    .equals(BuildSystem.MAVEN)) {

                  settingsMap.put(
                      "Maven Version",
                      ConfigKeys.SELECTED_BUILD_SYSTEM_VERSION.getValue(factStore).get().toString());
                }
              }

              // Each recommended dependency fact with a value adds its name mapped to its version.
              // The casts rely on these facts holding Dependency values, and a name equal to an
              // earlier key overwrites that entry.
              for (Fact<?> f : DependencyType.getAllRecommendedFacts()) {
                if (factStore.allHaveValues(f)) {
                  settingsMap.put(
                      ((Dependency) f.getValue(factStore).get()).getName(),
                      ((Dependency) f.getValue(factStore).get()).getVersion().toString());
                }
              }
              return settingsMap;
            });

    // The inherited default and alternate steps are registered before every step added below.
    pipeline.withDefaultSteps();
    pipeline.withAlternateSteps();

    String classNameTemplate = config.getClassNameTemplate();
    String methodNameTemplate = config.getMethodNameTemplate();
    TestFrameworkType currentTestFramework = config.getCurrentTestFramework();
    Optional<String> testFramework;
    // JUNIT4 and JUNIT5 map to the identifiers junit-4 and junit-5; any other framework gives an
    // empty Optional.
    switch (currentTestFramework) {
      case JUNIT4:
        testFramework = Optional.of("junit-4");
        break;
      case JUNIT5:
        testFramework = Optional.of("junit-5");
        break;
      default:
        testFramework = Optional.empty();
        break;
    }

    // Steps, validators and tasks are registered in the order written. Every step that reads the
    // IDE model shares readRunner, and classpathSource feeds both Jvm64BitDetector and
    // ClasspathDetector. The test location text becomes a Path here, existing files are handled
    // with NOOP, and three list arguments of SpecifiedOptionsFacts are always empty.
    return pipeline
        .withSpecifiedSettings(
            classNameTemplate,
            methodNameTemplate,
            testFramework,
            Paths.get(config.getTestLocation()),
            ExistingFileBehavior.NOOP)
        .addStep(new WorkingDirectoryDetector(module, readRunner))
        .addStep(new SpecifiedFactDefaults())
        .addStep(
            new EnvironmentVariablesDetector(environmentVariables, includeSystemEnvironmentVariables))
        .addStep(new JavaVersionDetector(module, readRunner))
        .addStep(new SystemPropertiesParser(generationCommand))
        .addValidator(new JavaVersionCheck())
        .addTask(new UnsupportedJavaVersionRecommendation())
        .addStep(new JdkDetector())
        .addTask(new SimpleErrorRecommendation())
        .addStep(new Jvm64BitDetector(classpathSource))
        .addTask(new ErrorRecommendation())
        .addStep(new LanguageLevelDetector(module, readRunner))
        .addTask(new LanguageLevelChecker())
        .addStep(
            new SpecifiedOptionsFacts(
                allowedJNIs,
                config.isSandboxingEnabled(),
                config.isCoverAllEnums(),
                1000,
                Configuration2.keepNonCompilingTests,
                config.isKeepNondeterministicTests(),
                Configuration2.keepPartialTests,
                config.isKeepTestsWithoutAssertions(),
                config.isKeepTestsWithViolations(),
                config.isKeepThrowingTests(),
                CommonsDefaults.PER_METHOD_TIMEOUTS,
                skeletonTestsAsFallback,
                skeletonTestsOnly,
                activeProfiles,
                Collections.emptyList(),
                config.isSpringIntegrationTestsEnabled(),
                Collections.emptyList(),
                Collections.emptyList(),
                Configuration2.enableMocks,
                perMethodWarningSuppressions,
                config.isInlineActIntoAssert(),
                config.isInlineArrangeIntoAct(),
                config.isInlineChainedMemberAccesses(),
                config.isInlineMethodInvocationFromConstructor(),
                config.isInlineImmediateValues(),
                Configuration2.enableJoinSimpleTests,
                config.isShowComments(),
                Configuration2.stopOnFirstSuccess))
        .addValidator(new MockCheck())
        .addStep(new TraceDirectoryRule(Configuration2.enableTrace, Optional.empty()))
        .addTask(new TraceDirectoryRecommendation())
        .addStep(new BuildEnvironmentDetector(project, readRunner))
        .addStep(new ClasspathDetector(classpathSource))
        .addStep(new DiffblueRulesDetector())
        .addTask(new DiffblueRulesFilesRecommendation())
        .addStep(new ReportFileDetector(module, readRunner))
        .addStep(new ComplianceLevelDetector(module, readRunner))
        .addStep(new PreflightFactsDefaults())
        .build();
  }

  /**
   * Delegates to the inherited alternate-step registration and returns this same builder.
   */
  @Override
  protected final SetupBuilder<Configuration> withAlternateSteps() {
    super.withAlternateSteps();
    return this;
  }

  /**
   * Delegates to the inherited default-step registration and returns this same builder.
   */
  @Override
  protected final SetupBuilder<Configuration> withDefaultSteps() {
    super.withDefaultSteps();
    return this;
  }
}
