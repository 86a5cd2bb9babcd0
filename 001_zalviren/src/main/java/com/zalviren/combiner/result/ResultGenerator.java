package com.zalviren.combiner.result;

import com.zalviren.combiner.collector.AstCollector;
import com.zalviren.combiner.combination.CombinationException;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Combines one generated test into its test class through a collector, turning a failed
 * combination into a result that carries the error.
 */
public final class ResultGenerator {

  private final AstCollector<MethodDeclaration> collector;

  public ResultGenerator(final AstCollector<MethodDeclaration> collector) {
    this.collector = collector;
  }

  /**
   * Builds the test with the factory and combines it into its test class.
   *
   * @param methodName qualified name of the method under test, which places the test
   * @param factory builds the test case
   * @return the combined source, or the combination error
   */
  public GeneratedResult combine(final String methodName, final TestCaseFactory factory) {
    try {
      return GeneratedResult.combined(collector.collect(methodName, factory));
    } catch (CombinationException e) {
      return GeneratedResult.failed(e);
    }
  }
}
