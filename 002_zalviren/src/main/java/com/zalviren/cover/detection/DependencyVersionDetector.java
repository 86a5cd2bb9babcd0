/*
 * Detects the Hamcrest 1 and Hamcrest 2 dependencies on the selected classpath and stores each one
 * as its own fact. detect reads the classpath once and runs the two checks in turn through
 * detectDependency. On success, detectDependency sets the fact's value and reports a progress end.
 * An unresolved dependency marks only that one fact with an error, so a missing Hamcrest 1 does
 * not stop the Hamcrest 2 check.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.check.ClasspathDependencyCheck;
import com.zalviren.cover.commons.dependency.check.DependencyCheck;
import com.zalviren.cover.commons.dependency.check.Hamcrest1DependencyCheck;
import com.zalviren.cover.commons.dependency.check.UnresolvedDependencyException;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.zalviren.cover.setup.ConfigKeys;

/**
 * {@link Fact} detector for finding the versions of various project dependencies.
 */
public final class DependencyVersionDetector extends FactDetector {

  public DependencyVersionDetector() {
    super(builder()
        .provides(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1,
            ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)
        .providesValue(CommonsFacts.SELECTED_CLASSPATH));
  }

  /**
   * Only UnresolvedDependencyException is caught here; any other exception from the check leaves
   * the fact unset and propagates out of detect, skipping any check that has not run yet.
   */
  private static void detectDependency(final FactStore store, final ProgressListener listener, final Classpath classpath,
      final Fact<Dependency> fact, final DependencyCheck check) {
    try {
      final Dependency dependency = check.check(classpath);
      fact.setValue(store, dependency);

      // Sent only after the value is stored; a failed check sends no progress message.
      listener.onProgressEnd(fact, new DetectedDependencyVersionMessage(dependency));
    } catch (final UnresolvedDependencyException e) {
      fact.setError(store, e);
    }
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    final Classpath classpath =
        CommonsFacts.SELECTED_CLASSPATH.getValue(store).get();

    detectDependency(store, listener, classpath,
        ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1,
        new Hamcrest1DependencyCheck());

    detectDependency(store, listener, classpath,
        ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2,
        new ClasspathDependencyCheck(
            CommonsDefaults.HAMCREST2_DEPENDENCY_TO_DETECT,
            "org/hamcrest/io/FileMatchers.class",
            "Bundle-Version"));
  }
}
