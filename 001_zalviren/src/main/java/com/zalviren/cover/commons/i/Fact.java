/*
 * A Fact is a typed key for one result in a FactStore: setValue or setError records a FactResult
 * under it once, and the getters read that result back through an unchecked cast. Facts are
 * compared by identity, since no equals is defined, so rules must share the same instance.
 * getMessage turns a stored error or value into a BaseMessage for listeners, and isOptional marks
 * the facts whose values RuleEngine reports.
 */
package com.zalviren.cover.commons.i;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.DetectionMessage;
import com.zalviren.cover.message.environment.HealthCheckValue;
import com.zalviren.cover.message.environment.HealthCheckValueMessage;

import java.util.Optional;
import java.util.function.Function;

public class Fact<Value> {
  private final String name;
  private final String description;
  private final Function<Value, String> formatter;
  private final boolean optional;

  public Fact(String name, boolean optional) {
    // Both description and formatter fall back to the name, so Fact("x", false) formats any value
    // as "x".
    this(name, name, o -> name, optional);
  }

  public Fact(String name, String description, Function<Value, String> formatter, boolean optional) {
    this.name = name;
    this.description = description;
    this.formatter = formatter;
    this.optional = optional;
  }

  public final String getDescription() {
    return description;
  }

  @SuppressWarnings("unchecked")
  public final Optional<FactResult<Value>> getResult(FactStore store) {
    // The cast relies on this key's entry having been written by setValue, setError or copyTo,
    // which all carry this Fact's Value type.
    return Optional.ofNullable((FactResult<Value>) store.get(this));
  }

  public final Optional<Value> getValue(FactStore store) {
    Optional<FactResult<Value>> result = getResult(store);
    // With assertions disabled, a missing result makes result.get() throw NoSuchElementException;
    // an error result yields an empty Optional.
    assert result.isPresent() : "expected value for fact " + name;

    return result.get().getValue();
  }

  public final Optional<BaseMessage> getMessage(FactStore store) {

    Optional<BaseMessage> ret = Optional.empty();

    // if it's an exception - could be encapsulated healthcheck etc...
    Optional<BaseException> exception =
        getError(store).filter(BaseException.class::isInstance).map(BaseException.class::cast);
    // An error's message takes precedence: a HealthCheckValue is rewrapped with its check value, a
    // DetectionMessage passes as is, and any other message falls through to the value branch,
    // which formats the value with formatter.
    if (exception.isPresent()) {
      Optional<BaseMessage> message =
          Optional.ofNullable(exception.get().getBaseMessage())
              .flatMap(
                  baseMessage -> {
                    if (baseMessage instanceof HealthCheckValue) {
                      return Optional.of(
                          new HealthCheckValueMessage(
                              ((HealthCheckValue) baseMessage).getCheckValue()));
                    }
                    if (baseMessage instanceof DetectionMessage) {
                      return Optional.of(baseMessage);
                    }
                    return Optional.empty();
                  });
      ret = ret.or(() -> message);
    }

    // if there's a value
    ret = ret.or(
        () -> getValue(store)
            .map(formatter)
            .map(HealthCheckValueMessage::new)
    );

    return ret;
  }

  public final boolean isTrue(FactStore store) {
    Optional<FactResult<Value>> result = getResult(store);
    // Unlike getValue this never asserts: an absent result, an error or a non-Boolean value all
    // give false.
    return (result.isPresent()
        && result.get().getValue().isPresent()
        && Boolean.TRUE.equals(result.get().getValue().get()));
  }

  public final Optional<Throwable> getError(FactStore store) {
    Optional<FactResult<Value>> result = getResult(store);
    assert result.isPresent() : "expected error for fact " + name;

    return result.get().getError();
  }

  public final void setValue(FactStore store, Value value) {
    store.put(this, new FactResult<Value>(value));
  }

  public final void setError(FactStore store, Throwable error) {
    store.put(this, new FactResult<Value>(error));
  }

  public final void copyTo(FactStore store, Fact<Value> fact) {
    // If this fact has no result yet, store.get returns null and that null is stored under the
    // target, which getResult then treats as absent.
    store.put(fact, store.get(this));
  }

  @Override
  public String toString() {
    return name;
  }

  public final boolean isOptional() {
    return optional;
  }
}
