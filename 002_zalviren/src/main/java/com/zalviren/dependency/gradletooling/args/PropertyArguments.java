package com.zalviren.dependency.gradletooling.args;

import com.zalviren.cover.provider.Candidate;
import com.zalviren.cover.provider.Provider;
import com.zalviren.cover.provider.ProviderState;
import com.zalviren.tir.Expressions;
import com.zalviren.tir.domain.expression.VariableExpression;
import com.zalviren.tir.expr.core.access.Variable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PropertyArguments implements Provider {

  private final int maxDepth;
  private final com.zalviren.tir.analysis.Analyzer analyzer;

  public static String[] projectProperties(Map<String, String> properties) {
    return toArguments("-P", properties);
  }

  public static String[] systemProperties(Map<String, String> properties) {
    return toArguments("-D", properties);
  }

  /** Formats each entry as the given prefix followed by key=value. */
  private static String[] toArguments(String escapeCharacter, Map<String, String> properties) {
    String format = escapeCharacter + "%s=%s";
    return properties
        .entrySet()
        .stream()
        .map(e -> String.format(format, e.getKey(), e.getValue()))
        .toArray(String[]::new);
  }

  public PropertyArguments(int maxDepth, com.zalviren.tir.analysis.Analyzer analyzer) {
    this.maxDepth = maxDepth;
    this.analyzer = analyzer;
  }

  @Override
  public List<Candidate> provide(Variable variable, ProviderState state) {
    // Only offered while the state is not exhausted and the analyzer accepts the variable.
    boolean canEmit =
        !state.isExhausted() && analyzer.accepts(variable, true);
    if (!canEmit) {
      return Collections.emptyList();
    }
    return Collections.singletonList(
        new Candidate(Expressions.createFrom(new VariableExpression(variable)),
            maxDepth - 1,
            this));
  }
}
