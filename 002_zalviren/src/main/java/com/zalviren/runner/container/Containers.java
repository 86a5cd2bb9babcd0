package com.zalviren.runner.container;

import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.support.runner.RunnerType;
import com.zalviren.cover.support.runner.TestRunner;

import javax.annotation.Nullable;

/**
 * The containers that run generated test classes, one for each kind of test framework: JUnit 4,
 * JUnit Jupiter 5, or plain reflection for any other framework.
 */
public final class Containers {

  private Containers() {
  }

  /**
   * The container for tests written for the given JUnit version. A runner type, when given, is
   * used instead of the one the version names.
   */
  public static Container getContainer(JUnitVersion version, @Nullable RunnerType runnerType) {
    if (runnerType != null) {
      return runnerType::getRunner;
    }
    // "junit-4" and "junit-5" are the keys of the supported versions; unsupported ones run by
    // reflection.
    switch (version.key()) {
      case "junit-4":
        return RunnerType.JUnit4::getRunner;
      case "junit-5":
        return RunnerType.JUnit5::getRunner;
      default:
        return RunnerType.None::getRunner;
    }
  }

  /**
   * Makes the test runner of its framework for the classes of a loader.
   */
  @FunctionalInterface
  public interface Container {
    TestRunner createRunner(ClassLoader loader);
  }
}
