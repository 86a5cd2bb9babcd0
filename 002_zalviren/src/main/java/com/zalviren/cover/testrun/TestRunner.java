package com.zalviren.cover.testrun;

import com.zalviren.cover.commons.reflect.ClassUnderTest;

import java.nio.file.Path;

/**
 * A single abstract method, so a runner can also be written as a lambda.
 */
@FunctionalInterface
public interface TestRunner {
  /**
   * Runs the test code.
   * @param classUnderTest the class whose methods the tests cover
   * @param testClassName the name of the test class.
   * @param testCode the source file of the test class being run.
   * @param sandbox the sandbox in which the tests are run.
   */
  void run(ClassUnderTest classUnderTest, String testClassName, Path testCode, TestSandbox sandbox);
}
