/*
 * Converts one generated test into a TestClassResult. The class under test is qualified with the
 * test's signature, and the test's JdtTestGenerator supplies the test package and class name. A
 * ResultGenerator built on the caller's collector then combines that class with the generator's
 * build method. The instance form only records a class name, index and kind.
 */
package com.zalviren.cover.combination;

import com.zalviren.combiner.collector.AstCollector;
import com.zalviren.combiner.common.QualifiedNames;
import com.zalviren.combiner.result.GeneratedResult;
import com.zalviren.combiner.result.ResultGenerator;
import com.zalviren.cover.api.ResultKind;
import com.zalviren.cover.results.GeneratedTest;
import com.zalviren.cover.results.TestClassResult;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.tir2jdt.JdtTestGenerator;

/**
 * The class takes a generated test {@code com.zalviren.cover.results.GeneratedTest} and generates a
 * test class result {@code com.zalviren.cover.results.TestClassResult}
 */
public class TestGenerator {

  public final String className;
  public final int index;
  public final ResultKind kind;

  public TestGenerator(String signature, ResultKind kind) {
    // The signature-and-kind form always uses index 0.
    this(signature, 0, null, kind);
  }

  public TestGenerator(String signature, String resultHash, int index) {
    // The hash form fixes the kind as UNKNOWN.
    this(signature, index, resultHash, ResultKind.UNKNOWN);
  }

  private TestGenerator(String signature, int index, String resultHash, ResultKind kind) {
    this.className = signature;
    this.index = index;
    this.kind = kind;
  }

  /**
   * Generates a test class result from a generated test.
   *
   * @return a test class result
   */
  public static TestClassResult generateTest(GeneratedTest test, AstCollector<MethodDeclaration> collector) {
    String signature = test.getSignature();
    String qualifiedClassName = QualifiedNames.qualify(test.getClassName(), signature);
    JdtTestGenerator testGenerator = test.getTestGenerator();
    if (testGenerator == null) {
      // Thrown without a message; CombinationTask wraps it into a CombinationException.
      throw new IllegalArgumentException();
    }
    ResultGenerator resultGenerator = new ResultGenerator(collector);
    String fullTestClassName =
          QualifiedNames.qualify(testGenerator.getTestPackage(), testGenerator.getTestClassName());
    GeneratedResult result =
          resultGenerator.combine(qualifiedClassName, testGenerator::build);
    return new TestClassResult(fullTestClassName, qualifiedClassName, test.getMetadata(), result);
  }
}
