package com.zalviren.cover.service.enumfilter;

import com.zalviren.fuzztest.value.FuzzValue;
import com.zalviren.fuzztest.value.filter.ValueFilter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Filtering procedure that handles enum values.
 *
 * <p>Only enum values are accepted; once an enumerator was observed, subsequent instances of
 * that enumerator are rejected.
 */
public class EnumValueFilter implements ValueFilter {

  /**
   * Enumerators remembered so far, in first-seen order. Enum equality is identity, so each
   * constant is stored at most once.
   */
  private final Set<Object> enumValues = new LinkedHashSet<>();

  @Override
  public boolean accepts(FuzzValue v) {
    // Non-enum values, null included, are always rejected.
    if (!isEnumValue(v)) {
      return false;
    }
    // An enumerator is accepted only until remember has stored it.
    return !enumValues.contains(v.value);
  }

  @Override
  public boolean isEmpty() {
    return enumValues.isEmpty();
  }

  @Override
  public void remember(FuzzValue v) {
    // Null is skipped before isEnumValue, which would also reject it.
    if (v.value == null) {
      return;
    }
    if (isEnumValue(v)) {
      enumValues.add(v.value);
    }
  }

  private static boolean isEnumValue(FuzzValue v) {
    if (v.value == null) {
      return false;
    }
    // A constant with its own body has an anonymous subclass as its class, and isEnum() is false
    // for it. Such constants are never accepted or remembered.
    return v.value.getClass().isEnum();
  }
}
