/*
 * Detects the JUnit Jupiter API and engine on the selected classpath and records each as its own
 * fact. The API is checked first, and its stored value is read back to compare with the engine: a
 * version mismatch becomes an engine error, and a missing engine becomes an error recommending the
 * Jupiter dependency. Both error messages are told whether the selected build system is Gradle.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.dependency.check.ClasspathDependencyCheck;
import com.zalviren.cover.commons.dependency.check.DependencyChecker;
import com.zalviren.cover.commons.dependency.check.UnresolvedDependencyException;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;
import com.zalviren.cover.message.environment.JunitJupiterApiEngineMismatchMessage;
import com.zalviren.cover.message.environment.JunitJupiterEngineNotFoundMessage;
import com.zalviren.dependency.build.BuildSystem;

public final class JunitJupiterDetector extends FactDetector {

  public JunitJupiterDetector() {
    super(
        builder()
            .provides(
                ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API,
                ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE)
            .providesValue(CommonsFacts.SELECTED_CLASSPATH, ConfigKeys.SELECTED_BUILD_SYSTEM_NAME));
  }

  @Override
  protected final void detect(
      final FactStore ruleStorage, final ProgressListener progressListener) {
    Classpath classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(ruleStorage).get();

    DependencyChecker checker = new DependencyChecker();

    try {
      // Each check names its artifact by group, artifact id, a class file path and the
      // Implementation-Version attribute name, and throws UnresolvedDependencyException when it
      // cannot resolve it.
      Dependency jupiterVersion =
          new ClasspathDependencyCheck(
                  "JUnit Jupiter",
                  "org.junit.jupiter",
                  "junit-jupiter-api",
                  DependencyScope.TEST,
                  "org/junit/jupiter/api/Assertions.class",
                  "Implementation-Version")
              .check(classpath);

      ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.setValue(ruleStorage, jupiterVersion);
      // The message reads back the value just stored.
      progressListener.onProgressEnd(
          ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API,
          new TestingFrameworkDetectorMessage(
              ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(ruleStorage).get()));

    } catch (UnresolvedDependencyException e) {
      // A missing API does not stop the engine check below.
      ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.setError(ruleStorage, e);
    }

    // The engine is checked even when the API failed; there is then nothing to compare and a found
    // engine is stored as is.
    try {
      Dependency jupiterVersion =
          new ClasspathDependencyCheck(
                  "JUnit Jupiter Engine",
                  "org.junit.jupiter",
                  "junit-jupiter-engine",
                  DependencyScope.TEST,
                  "org/junit/jupiter/engine/JupiterTestEngine.class",
                  "Implementation-Version")
              .check(classpath);

      // Versions are compared with equals only when the API was found: an API at 5.8.1 with an
      // engine at 5.9.0 records an engine error carrying the API dependency and returns without
      // storing the engine.
      if (ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(ruleStorage).isPresent()
          && !ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(ruleStorage).get().getVersion()
              .equals(jupiterVersion.getVersion())) {
        // Versions of JUnit jupiter's API and engine mismatch.
        ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.setError(
            ruleStorage,
            new BaseException(
                new JunitJupiterApiEngineMismatchMessage(
                    ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(ruleStorage).get(),
                    ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(ruleStorage).get()
                        .equals(BuildSystem.GRADLE))));
        return;
      }

      // Reached when both versions match or the API is unknown.
      ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.setValue(ruleStorage, jupiterVersion);
      progressListener.onProgressEnd(
          ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE,
          new DetectedDependencyVersionMessage(jupiterVersion));

    } catch (UnresolvedDependencyException e) {
      // Recommend the JUnit Jupiter dependency, matching the API version when it is known
      ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.setError(
          ruleStorage,
          new BaseException(
              new JunitJupiterEngineNotFoundMessage(
                  ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(ruleStorage).isPresent()
                      ? CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY.withVersion(
                          ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(ruleStorage).get()
                              .getVersion())
                      : CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY,
                  ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(ruleStorage).get()
                      .equals(BuildSystem.GRADLE))));
    }
  }
}
