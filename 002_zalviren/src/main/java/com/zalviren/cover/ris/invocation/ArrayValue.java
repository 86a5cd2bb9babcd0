/*
 * Describes an array value as a bracketed list of at most ten element descriptions, adding the
 * stored and true lengths when the list is cut or incomplete.
 */
package com.zalviren.cover.ris.invocation;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ArrayValue implements MemberOrigin {

  /** The true length of this array. */
  public final int trueLength;

  /** The elements making up the array. */
  public final MemberOrigin[] elements;

  public ArrayValue(int trueLength, MemberOrigin[] elements) {
    this.trueLength = trueLength;
    this.elements = elements;
  }

  @Override
  public String describe() {
    return this.toString();
  }

  @Override
  public String toString() {
    // E.g. 12 elements with true length 12 give "[e0, …, e9, ... len 12, true-len 12]"; no
    // elements with true length 5 give "[len 0, true-len 5]", with no comma.
    String formattedContent = Arrays.stream(this.elements)
        .limit(10)
        .map(MemberOrigin::describe)
        .collect(Collectors.joining(", "));
    String extra = "";
    if (this.elements.length != this.trueLength || this.elements.length > 10) {
      String comma = formattedContent.isEmpty() ? "" : ", ... ";
      extra = String.format(
          "%slen %d, true-len %d", comma, this.elements.length, this.trueLength);
    }
    return new StringBuilder("[").append(formattedContent).append(extra).append("]").toString();
  }
}
