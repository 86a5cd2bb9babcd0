package com.zalviren.cover.ris.extract.arrange;

import com.zalviren.cover.ris.arrange.ArrangeBase;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.step.Step;

import java.util.Set;

/** Names the test's variables that hold recorded beans by the names the beans were recorded under. */
public class ArrangeNames extends ArrangeBase {
  private final Set<String> names;

  public ArrangeNames(Set<String> names) {
    this.names = names;
  }

  @Override
  public final void execute(TestDocument document) {
    for (Step step : document.tir.getStepList().getSteps()) {
      if (step instanceof GetBeanExpression && names.contains(((GetBeanExpression) step).getBeanName())) {
        step.setLabel(((GetBeanExpression) step).getBeanName());
      }
    }
  }
}
