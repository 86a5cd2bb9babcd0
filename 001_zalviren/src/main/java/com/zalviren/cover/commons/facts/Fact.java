/*
 * Typed key into a Facts map: a Fact looks up its Outcome there, casts it to its own value type,
 * and then reads the value or tests it for TRUE. Only the name is stored, and toString shows it.
 */
package com.zalviren.cover.commons.facts;

import com.zalviren.cover.exception.BaseException;

import java.util.Optional;
import java.util.function.Function;

public class Fact<Value> {
  private final String name;

  public Fact(String name, boolean mark) {
    this(name, name, value -> name, false);
  }

  public Fact(String name, String symbol, Function<Value, String> writer, boolean showAll) {
    this.name = name;
  }

  private Optional<Outcome<Value>> getResult(Facts facts) {
    return Optional.ofNullable(facts.get(this)).map(outcome -> (Outcome<Value>) outcome);
  }

  /**
   * Expects an outcome to be recorded. With assertions disabled, a missing one makes Optional.get
   * throw NoSuchElementException instead of failing with the assertion message.
   */
  public final Optional<Value> getValue(Facts facts) {
    Optional<Outcome<Value>> lookup = getResult(facts);
    assert lookup.isPresent() : ("expected value for fact " + name);
    return lookup.get().getValue();
  }

  /**
   * False when the fact is unrecorded, recorded without a value, or holds any value other than
   * Boolean.TRUE.
   */
  public final boolean isTrue(Facts facts) {
    Optional<Outcome<Value>> lookup = getResult(facts);
    return lookup.isPresent()
            && lookup.get().getValue().isPresent()
            && Boolean.TRUE.equals(lookup.get().getValue().get());
  }

  @Override
  public String toString() {
    return name;
  }

  private static BaseException toBaseException(Throwable throwable) {
    return (BaseException) throwable;
  }
}
