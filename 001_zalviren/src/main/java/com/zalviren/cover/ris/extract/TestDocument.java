/*
 * Bundles the state that one test extraction works on: the recorded invocation under test, the
 * Spring context model, the class index, the step graph being built and the output Tir.
 * TestPrinter creates one per entry point, passes it to every step in its StepRunner, and reads
 * tir only after the steps have run.
 */
package com.zalviren.cover.ris.extract;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.Tir;

public class TestDocument {
  public final Invocation2 target;

  public final SpringContextModel model;

  public final ClassInfoIndex classInfoIndex;

  public final StepGraph inputFlow;

  /**
   * Non-final, so a step that assigns a new Tir changes what TestPrinter returns.
   */
  public Tir tir;

  public TestDocument(
      Invocation2 target,
      SpringContextModel model,
      ClassInfoIndex classInfoIndex,
      StepGraph inputFlow,
      Tir tir) {
    this.target = target;
    this.model = model;
    this.classInfoIndex = classInfoIndex;
    this.inputFlow = inputFlow;
    this.tir = tir;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("== begin test document ==").append("\n");
    sb.append("Target:").append("\n");
    sb.append(this.target.toString()).append("\n");
    sb.append("\n");
    sb.append("Input flow:").append("\n");
    sb.append(this.inputFlow.toString()).append("\n");
    sb.append("\n");
    sb.append("Tir:").append("\n");
    sb.append(this.tir.toString()).append("\n");
    sb.append("\n");
    sb.append("== end test document ==");
    return sb.toString();
  }
}
