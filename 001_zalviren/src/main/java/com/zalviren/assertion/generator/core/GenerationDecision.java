package com.zalviren.assertion.generator.core;

import com.zalviren.tir.StepBlock;
import com.zalviren.tir.expression.step.AssertionStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Decision on whether to accept assertions, and which objects to explore further. */
public final class GenerationDecision {
  /** The assertion generated in aid of the decision. {@code null} means no assertion was made. */
  @Nullable public final StepBlock assertion;

  /** {@code true} if the decision accepts, {@code false} if it rejects. */
  public final boolean finalDecision;

  /** Tasks to explore further such that those objects get further assertions made about them. */
  public final List<GenerationTask> explorations;

  /** Make a decision to accepts the current assertions and stop exploring further. */
  public static GenerationDecision accept() {
    // No assertion block and no explorations. All accept() results are equal to each other.
    return new GenerationDecision(null, Collections.emptyList(), true);
  }

  /** Make a decision to reject the current assertions and stop exploring further. */
  public static GenerationDecision reject() {
    return new GenerationDecision(null, Collections.emptyList(), false);
  }

  /** Make a decision to accept the assertions given and stop exploring further. */
  public static GenerationDecision acceptWith(StepBlock assertion) {
    return new GenerationDecision(assertion, Collections.emptyList(), true);
  }

  /** Make a decision to reject the assertions given and stop exploring further. */
  public static GenerationDecision rejectWith(StepBlock assertion) {
    return new GenerationDecision(assertion, Collections.emptyList(), false);
  }

  /** Make a decision to accept the assertions given and explore the object further. */
  public static GenerationDecision acceptWithExplorations(
      StepBlock assertion, List<GenerationTask> explorations) {
    // The list is stored as given. Later changes to it show up in explorations, equals and
    // hashCode.
    return new GenerationDecision(assertion, explorations, true);
  }

  /**
   * Convenience method: returns the list of assertions in the Step Block associated with the
   * decision.
   */
  public final List<AssertionStep> getAssertions() {
    // A missing assertion block gives an empty list, never null.
    if (assertion == null) {
      return Collections.emptyList();
    }
    // Only AssertionStep entries are kept; other steps in the block are left out.
    return assertion.stream()
        .filter(AssertionStep.class::isInstance)
        .map(AssertionStep.class::cast)
        .collect(Collectors.toList());
  }

  private GenerationDecision(
      @Nullable StepBlock assertion, List<GenerationTask> explorations, boolean finalDecision) {
    this.assertion = assertion;
    this.explorations = explorations;
    this.finalDecision = finalDecision;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GenerationDecision that = (GenerationDecision) o;
    // All three fields take part, so an accept and a reject with the same assertion are not equal.
    return finalDecision == that.finalDecision
        && Objects.equals(assertion, that.assertion)
        && Objects.equals(explorations, that.explorations);
  }

  @Override
  public final int hashCode() {
    // Uses the same fields as equals, keeping the two consistent.
    return Objects.hash(assertion, explorations, finalDecision);
  }

  @Override
  public final String toString() {
    // Parts are joined with ", and ", for example "assert X, and final decision true". The final
    // decision always comes last.
    List<String> reasons = new ArrayList<>();
    if (assertion != null) {
      reasons.add("assert " + assertion);
    }
    if (!explorations.isEmpty()) {
      String explored =
          explorations.stream().map(GenerationTask::toString).collect(Collectors.joining(", "));
      reasons.add("explore " + explored);
    }
    reasons.add("final decision " + finalDecision);
    return String.join(", and ", reasons);
  }
}
