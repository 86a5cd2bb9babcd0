package com.zalviren.cover.generation.phaser;

import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.results.GeneratedTest;
import com.zalviren.phaser.json.TestObject;
import com.zalviren.testframework.TestFramework;
import com.zalviren.tir.TirGenerationException;
import com.zalviren.tir2jdt.JdtTestGenerator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.simple.parser.ParseException;

/**
 * Turns the TIR test that the phaser engine made for a method into a generated test, ready to be
 * combined into its test class.
 */
public class TestConverter {

  /**
   * Loads the TIR test against the class path and makes its generator.
   *
   * @param test the TIR test
   * @param classpath the class path of the code under test
   * @param methodKey the method under test, as class name ':' method name and descriptor, e.g.
   *     {@code com.example.Calc:add(II)I}
   * @param testFramework the JUnit version (the generator takes it from testFrameworkConfig)
   * @param verifyTests whether tests are run to check them (not by this conversion)
   * @throws ParseException if the test is not JSON
   * @throws TirGenerationException if a class that the test names is not on the class path
   */
  public GeneratedTest convert(
      final TestObject test,
      final List<String> classpath,
      final String methodKey,
      final boolean mockStatics,
      final boolean generateAssertions,
      final Settings testFramework,
      final boolean generateExpectedExceptions,
      final boolean mockVoids,
      final boolean mockRealClasses,
      final boolean packagePrivate,
      final boolean verifyTests,
      final TestFramework testFrameworkConfig)
      throws IOException, ParseException, TirGenerationException {
    final int separator = methodKey.indexOf(':');
    final String className = methodKey.substring(0, separator);
    final String method = methodKey.substring(separator + 1);
    // Loading and parsing failures leave the factory undeclared (SneakyThrows).
    final JdtTestGenerator generator =
        TestGeneratorFactory.createTestGenerator(
            test.testCase,
            className,
            method,
            classpath,
            mockStatics,
            generateAssertions,
            generateExpectedExceptions,
            mockVoids,
            mockRealClasses,
            packagePrivate,
            testFrameworkConfig);
    return new GeneratedTest(className, method, generator, Collections.emptyMap());
  }
}
