/*
 * Looks up the junit:junit test dependency on the selected classpath and records it as the
 * detected JUnit framework fact, or records why it could not be resolved. The public constructor
 * builds the fixed check, identifying the library by the member junit.runner.Version.id returning
 * a String, while the private one accepts any DependencyCheck.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.dependency.check.DependencyCheck;
import com.zalviren.cover.commons.dependency.check.SimpleDependencyCheck;
import com.zalviren.cover.commons.dependency.check.UnresolvedDependencyException;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;

public final class JunitFrameworkDetector extends FactDetector {
  private final DependencyCheck junitDependency;

  /** Sets up the detector with all the detection logic. */
  public JunitFrameworkDetector() {
    this(
        new SimpleDependencyCheck(
            "JUnit",
            "junit",
            "junit",
            Member.parse("junit.runner.Version.id:()Ljava/lang/String;"),
            DependencyScope.TEST));
  }

  @VisibleForTesting
  private JunitFrameworkDetector(DependencyCheck junitDependency) {
    super(
        builder()
            .provides(ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT)
            .providesValue(CommonsFacts.SELECTED_CLASSPATH));
    this.junitDependency = junitDependency;
  }

  @Override
  protected final void detect(
      final FactStore ruleStorage, final ProgressListener progressListener) {
    // The classpath is declared with providesValue, so it is read with get().
    Classpath classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(ruleStorage).get();
    try {
      // check throws UnresolvedDependencyException when the dependency cannot be resolved; the
      // error is then stored on the fact and no progress is reported.
      Dependency junitVersion = junitDependency.check(classpath);
      ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT.setValue(ruleStorage, junitVersion);
      progressListener.onProgressEnd(
          ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT, new TestingFrameworkDetectorMessage(junitVersion));
    } catch (UnresolvedDependencyException e) {
      ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT.setError(ruleStorage, e);
    }
  }
}
