/*
 * A Rule declares the facts it needs and provides through an immutable Dependencies builder, and
 * does its work in apply, writing results into a FactStore. RuleEngine reads getRequired and
 * getProvided to order rules, and calls isComplete before apply to check that every fact declared
 * through providesValue holds a value and every fact declared through providesError holds an
 * error.
 */
package com.zalviren.cover.commons.i;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckReturnValue;

import com.zalviren.cover.logging.LogConfig;
import org.slf4j.Logger;

public abstract class Rule<Listener> {
  private static final Logger logger = LogConfig.getLoggerFor(Rule.class);

  /**
   * Each builder method returns a new Dependencies and leaves the receiver unchanged, which is why
   * results are marked CheckReturnValue; the chain starts at builder().
   */
  public static final class Dependencies {

    private final List<Fact<?>> provided;
    private final List<Fact<?>> required;
    private final List<Fact<?>> valueFacts;
    private final List<Fact<?>> errorFacts;

    private Dependencies(
        Stream<Fact<?>> provided,
        Stream<Fact<?>> required,
        Stream<Fact<?>> valueFacts,
        Stream<Fact<?>> errorFacts) {

      // distinct drops duplicate facts, keeping the first occurrence and the declared order.
      this.provided =
          Collections.unmodifiableList(provided.distinct().collect(Collectors.toList()));
      this.required =
          Collections.unmodifiableList(required.distinct().collect(Collectors.toList()));
      this.valueFacts =
          Collections.unmodifiableList(valueFacts.distinct().collect(Collectors.toList()));
      this.errorFacts =
          Collections.unmodifiableList(errorFacts.distinct().collect(Collectors.toList()));
    }

    @CheckReturnValue
    public final Dependencies provides(Fact<?>... facts) {
      return new Dependencies(
          Stream.concat(provided.stream(), Stream.of(facts)),
          required.stream(),
          valueFacts.stream(),
          errorFacts.stream());
    }

    @CheckReturnValue
    public final Dependencies requires(Fact<?>... facts) {
      return new Dependencies(
          provided.stream(),
          Stream.concat(required.stream(), Stream.of(facts)),
          valueFacts.stream(),
          errorFacts.stream());
    }

    @CheckReturnValue
    public final Dependencies providesValue(Fact<?>... facts) {
      // Despite the name, the facts are added to required as well as valueFacts, so the engine
      // schedules their providers first and isComplete then demands a value for each.
      return new Dependencies(
          provided.stream(),
          Stream.concat(required.stream(), Stream.of(facts)),
          Stream.concat(valueFacts.stream(), Stream.of(facts)),
          errorFacts.stream());
    }

    @CheckReturnValue
    public final Dependencies providesError(Fact<?>... facts) {
      // Like providesValue, but the listed facts must each hold an error before the rule is
      // applied.
      return new Dependencies(
          provided.stream(),
          Stream.concat(required.stream(), Stream.of(facts)),
          valueFacts.stream(),
          Stream.concat(errorFacts.stream(), Stream.of(facts)));
    }
  };

  private final Dependencies dependencies;

  protected static Dependencies builder() {
    return new Dependencies(Stream.empty(), Stream.empty(), Stream.empty(), Stream.empty());
  }

  protected Rule(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  public final List<Fact<?>> getRequired() {
    return dependencies.required;
  }

  public final List<Fact<?>> getProvided() {
    return dependencies.provided;
  }

  public final boolean isComplete(FactStore store) {
    // The presence check short-circuits before getValue, so the assertion in getValue is never
    // reached for a fact that has no result.
    List<Fact<?>> ungroundedValues =
        dependencies.valueFacts.stream()
            .filter(
                fact ->
                    !fact.getResult(store).isPresent() || !fact.getValue(store).isPresent())
            .collect(Collectors.toList());

    List<Fact<?>> ungroundedErrors =
        dependencies.errorFacts.stream()
            .filter(
                fact ->
                    !fact.getResult(store).isPresent() || !fact.getError(store).isPresent())
            .collect(Collectors.toList());

    // With no value or error facts declared, both lists are empty and the rule counts as complete.
    boolean ungrounded = !ungroundedValues.isEmpty() || !ungroundedErrors.isEmpty();

    if (ungrounded) {
      logger.trace("Rule {} was not ready to run", this);
      if (!ungroundedValues.isEmpty()) {
        logger.trace(
            "Remaining ungrounded values: [{}]",
            ungroundedValues.stream().map(Fact::toString).collect(Collectors.joining(", ")));
      }
      if (!ungroundedErrors.isEmpty()) {
        logger.trace(
            "Remaining ungrounded errors: [{}]",
            ungroundedErrors.stream().map(Fact::toString).collect(Collectors.joining(", ")));
      }
    }
    return !ungrounded;
  }

  /**
   * Subclasses must set every fact in getProvided, because RuleEngine asserts after apply that
   * each one has a result.
   */
  protected abstract void apply(FactStore store, Listener listener);

  @Override
  public String toString() {
    // Used in log lines and assertion messages; an anonymous subclass prints as an empty string.
    return getClass().getSimpleName();
  }
}
