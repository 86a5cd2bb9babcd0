package com.zalviren.combiner.common;

import com.zalviren.combiner.order.LexicographicParser;
import com.zalviren.combiner.ordering.MethodNameResolver;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

import java.util.Map;

/**
 * What the combiner takes from the project: the sources the test classes have already, which new
 * tests are merged into, and the order of test methods.
 */
public class CombinerEnvironment {

  private final Map<String, String> existingSources;

  private final MethodNameResolver<MethodDeclaration> methodOrder;

  /**
   * Test methods are kept in lexicographic order of their names.
   *
   * @param existingSources source of each test class that exists, by qualified class name
   */
  public CombinerEnvironment(final Map<String, String> existingSources) {
    this(existingSources, new LexicographicParser<>());
  }

  public CombinerEnvironment(
      final Map<String, String> existingSources,
      final MethodNameResolver<MethodDeclaration> methodOrder) {
    this.existingSources = existingSources;
    this.methodOrder = methodOrder;
  }

  /**
   * The source a test class has now, or an empty source when it does not exist yet.
   */
  public String existingSource(final String testClassName) {
    return existingSources.getOrDefault(testClassName, "");
  }

  public MethodNameResolver<MethodDeclaration> getMethodOrder() {
    return methodOrder;
  }
}
