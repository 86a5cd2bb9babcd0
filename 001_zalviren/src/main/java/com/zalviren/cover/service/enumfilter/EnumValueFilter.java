package com.zalviren.cover.service.enumfilter;

import com.zalviren.fuzztest.coverage.TirEvaluator;
import com.zalviren.fuzztest.engine.ExecutionResult;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Filtering procedure that handles enum values.
 *
 * <p>Only enum values are accepted; once an enumerator was observed, subsequent instances of
 * that enumerator are rejected.
 */
public class EnumValueFilter implements TirEvaluator {

  /**
   * Enumerators remembered so far, in first-seen order. Enum equality is identity, so each
   * constant is stored at most once.
   */
  private final Set<Object> enumValues = new LinkedHashSet<>();

  @Override
  public boolean isNew(ExecutionResult v) {
    // Non-enum values, null included, are always rejected.
    if (!isEnumValue(v)) {
      return false;
    }
    // An enumerator is accepted only until record has stored it.
    return !enumValues.contains(v.returnValue);
  }

  @Override
  public boolean isEmpty() {
    return enumValues.isEmpty();
  }

  @Override
  public void record(ExecutionResult v) {
    // Null is skipped before isEnumValue, which would also reject it.
    if (v.returnValue == null) {
      return;
    }
    if (isEnumValue(v)) {
      enumValues.add(v.returnValue);
    }
  }

  private static boolean isEnumValue(ExecutionResult v) {
    if (v.returnValue == null) {
      return false;
    }
    // A constant with its own body has an anonymous subclass as its class, and isEnum() is false
    // for it. Such constants are never accepted or remembered.
    return v.returnValue.getClass().isEnum();
  }
}
