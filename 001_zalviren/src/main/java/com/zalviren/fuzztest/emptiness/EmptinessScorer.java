/*
 * Lowers a caller's score for values that look empty: null, a zero of a primitive numeric or char
 * type (boxed or not), a zero-length array, or an empty string. The score is cut by integer
 * division, so a score of 10 becomes 2 for null, a zero or an empty array (10 / 4) and 3 for an
 * empty string (10 / 3). Any other value keeps its score.
 */
package com.zalviren.fuzztest.emptiness;

import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import javax.annotation.Nullable;
import java.lang.reflect.Array;

public class EmptinessScorer implements ValueScorer {
  private final int zeroValueDivisor = 4;
  private final int emptyArrayDivisor = 4;
  private final int nullDivisor = 4;
  private final int emptyStringDivisor = 3;

  @Override
  public final int scale(TypeDescriptor2 type, @Nullable Object o, int score) {
    // Null is handled before the raw class lookup, so a null value is scaled even when the type
    // has no raw class.
    if (null == o) {
      return score / this.nullDivisor;
    }

    // A type with no raw class reaches here only with a non-null value, and ends in an
    // AssertionError.
    final Class<?> targetClass =
      type.getOptionalRawClass().orElseThrow(() -> new AssertionError("called find with non-concrete type"));

    // Each cast assumes the value's boxed class matches the type's raw class; boolean is not
    // tested, so false keeps its full score.
    if (((targetClass == byte.class)
      ||
      (targetClass == Byte.class)) && (
      ((Byte) o).byteValue() == (byte) 0)) {
      return score / this.zeroValueDivisor;
    } else if (((targetClass == char.class)
      ||
      (targetClass == Character.class)) && (
      ((Character) o).charValue() == (char) 0)) {
      return score / this.zeroValueDivisor;
    } else if (((targetClass == float.class)
      ||
      (targetClass == Float.class)) && (
      ((Float) o).floatValue() == (float) 0)) {
      return score / this.zeroValueDivisor;
    } else if (((targetClass == double.class)
      ||
      (targetClass == Double.class)) && (
      ((Double) o).doubleValue() == (double) 0)) {
      return score / this.zeroValueDivisor;
    } else if (((targetClass == int.class)
      ||
      (targetClass == Integer.class)) && (
      ((Integer) o).intValue() == 0)) {
      return score / this.zeroValueDivisor;
    } else if (((targetClass == long.class)
      ||
      (targetClass == Long.class)) && (
      ((Long) o).longValue() == (long) 0)) {
      return score / this.zeroValueDivisor;
    } else if (((targetClass == short.class)
      ||
      (targetClass == Short.class)) && (
      ((Short) o).shortValue() == (short) 0)) {
      return score / this.zeroValueDivisor;
    } else if (TypeTerms.isArrayType(type)
      && Array.getLength(o) == 0) {
      return score / this.emptyArrayDivisor;
    } else if ((targetClass == String.class)
      && ((String) o).isEmpty()) {
      return score / this.emptyStringDivisor;
    } else {
      return score;
    }
  }
}
