/*
 * Builds TestCaseCombiner instances that all share one JavaParser, one SourceRewriter and the
 * MethodNameResolver given to the constructor. Each combiner gets its own parsed unit from the
 * source string, and mergeEnabled, set to true here, is passed to each.
 */
package com.zalviren.combiner.combination;

import com.zalviren.combiner.ordering.MethodNameResolver;
import com.zalviren.combiner.rewrite.JavaParser;
import com.zalviren.combiner.rewrite.SourceRewriter;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

public final class CombinerFactory {

  private final JavaParser parser;

  private final MethodNameResolver<MethodDeclaration> registry;

  private final SourceRewriter writer;

  private boolean mergeEnabled;

  public CombinerFactory(final MethodNameResolver<MethodDeclaration> aRegistry) {
    this.parser = new JavaParser();
    this.writer = new SourceRewriter();
    this.mergeEnabled = true;
    this.registry = aRegistry;
  }

  /**
   * The string is handed to the combiner as the source text it parses, so each call yields an
   * independent tree and rewrite.
   */
  public final TestCaseCombiner createCombiner(final String sourceName) {
    return new TestCaseCombiner(
      sourceName, this.parser, this.registry, this.writer, this.mergeEnabled);
  }
}
