package com.zalviren.dependency.gradletooling.args;

import com.zalviren.cover.provider.Candidate;
import com.zalviren.cover.provider.Provider;
import com.zalviren.cover.provider.ProviderState;
import com.zalviren.tir.Expressions;
import com.zalviren.tir.domain.expression.VariableExpression;
import com.zalviren.tir.expr.core.access.Variable;

import java.util.Collections;
import java.util.List;

/**
 * A provider's candidate for a variable.
 */
public class VariableCandidateProvider implements Provider {

  private final int maxDepth;
  private final com.zalviren.tir.analysis.Analyzer analyzer;

  public VariableCandidateProvider(int maxDepth, com.zalviren.tir.analysis.Analyzer analyzer) {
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
