package com.zalviren.assertion.generator.core;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.message.limitation.MissingObserverMessage;

import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Report used to check whether all fields touched or created as a part of the execution are observed.
 * In addition, a toString output for a pretty print to get a summary of asserts and ignored steps.
 */
public final class AssertionReport {

  /**
   * Harvest of an assertion operation that leads to a set of fields that are checked.
   * Assertion points can point to a pre-existing field or to a new value (Return, Exception).
   */
  public static final class Assertion {
    enum AssertionKind {
      RETURN_VALUE, ARGUMENT, INSTANCE, VERIFY_MOCKS, EXCEPTION, EXTRA_STEP
    }
    /**
     * Kind of the assertion.
     */
    public final AssertionKind kind;
    /**
     * The step used as target to search what is being asserted.
     */
    @Nullable
    public final Step target;
    /**
     * Assert steps that use the same `target` to check their fields or the object itself.
     */
    public final List<Step> steps;

    /**
     * Standard constructor.
     */
    Assertion(
      final AssertionKind kind,
      final @Nullable Step target,
      final List<Step> steps) {
      this.kind = kind;
      this.target = target;
      this.steps = steps;
    }

    /**
     * Constructor that initializes steps with an empty list.
     */
    Assertion(final AssertionKind kind, final @Nullable Step target) {
      this(kind, target, Collections.emptyList());
    }

    /**
     * Creates a new instance with the given steps.
     */
    public final Assertion withSteps(final List<Step> steps) {
      return new Assertion(this.kind, this.target, steps);
    }

    /**
     * Find all fields reachable by `target` and kept alive in `currentObjects`.
     * Static final fields are discarded.
     */
    final List<FieldReference> findUnmatchedFields(
      final ObjectClassifier classifier,
      final Map<Step, Object> currentObjects) {
      ObjectClassifier.ClassificationResult classification;
      // classify runs only when target is non-null. A null target or an opaque classification
      // contributes no fields.
      if (this.target != null
        && !(classification = classifier.classify(currentObjects, this.target)).opaque) {
        // Keeps every field that is not both static and final. A static non-final field and a
        // final instance field are both kept.
        return ReflectionUtils2.getFieldRefs(classification.classes, field ->
          !ReflectionUtils2.isStatic(field) || !ReflectionUtils2.isFinal(field));
      }
      return Collections.emptyList();
    }
  }

  /**
   * List of the assertions discovered in an execution.
   */
  private final List<Assertion> assertions = new ArrayList<>();

  /**
   * Exclusions explaining why certain asserts cannot be generated.
   */
  private final Map<AssertionStep, Exclusion> exclusions = new LinkedHashMap<>();

  /**
   * Adds a new {@link Assertion} in the report.
   */
  public final void addAssertion(final Assertion assertion) {
    this.assertions.add(assertion);
  }

  /**
   * Merges a report into this one.
   */
  public final void merge(final AssertionReport report) {
    // The other report's assertions go after this one's. For an assert step present in both, the
    // other report's exclusion replaces this one's.
    this.assertions.addAll(report.assertions);
    this.exclusions.putAll(report.exclusions);
  }

  /**
   * Adds the given exclusions that refer to assert steps.
   */
  final void addExclusions(final Map<Step, Exclusion> exclusions) {
    // Keys that are not assert steps are dropped. A step already present has its exclusion
    // replaced.
    exclusions.forEach((k, v) -> {
      if (k instanceof AssertionStep) {
        this.exclusions.put((AssertionStep) k, v);
      }
    });
  }

  /**
   * Prints one row per assert step. An assertion without steps still gets one row, with "NA" as
   * exclusion and "None" as step, so it stays visible.
   */
  private String formatRow(final Assertion ass) {
    if (ass.steps.isEmpty()) {
      return String.format(
        "%20s | %14s | %30s | %20s%n",
        ass.kind,
        "NA",
        ass.target,
        "None");
    }
    // A step with no recorded exclusion shows "None".
    return ass.steps.stream()
        .map(
          x -> String.format(
              "%20s | %14s | %30s | %20s%n",
              ass.kind,
              Optional.ofNullable(this.exclusions.get(x)).map(Object::toString).orElse("None"),
              ass.target,
              x))
        .collect(Collectors.joining());
  }

  @Override
  public final String toString() {
    // The header uses the same widths as the rows so the columns line up. The widths are minimums,
    // so longer values widen a row instead of being cut.
    return String.format(
      "%20s | %14s | %30s | %20s%n",
      "Assertion on",
      "Exclusion",
      "Target Step",
      "Assertion Step")
      + this.assertions.stream().map(this::formatRow).collect(Collectors.joining());
  }

  /**
   * Finds fields that are reachable by the target of an assertion that has no assert steps.
   * @param classifier used to classify the objects reachable from each target.
   * @param currentObjects is a view of all live objects that the executor is aware that has touched.
   */
  public final Optional<MissingObserverMessage> findMissingObservers(
    final ObjectClassifier classifier,
    final Map<Step, Object> currentObjects) {
    final List<FieldReference> uncheckedFields;
    // Only assertions with no assert steps are checked. An empty result yields an empty Optional,
    // so a message always carries at least one field.
    if (!(uncheckedFields = this.assertions.stream()
      .filter(x -> x.steps.isEmpty())
      .flatMap(ass -> ass.findUnmatchedFields(classifier, currentObjects).stream())
      .collect(Collectors.toList())).isEmpty()) {
      return Optional.of(new MissingObserverMessage(uncheckedFields));
    }
    return Optional.empty();
  }
}
