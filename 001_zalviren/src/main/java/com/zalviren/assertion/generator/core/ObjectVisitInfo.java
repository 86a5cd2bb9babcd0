package com.zalviren.assertion.generator.core;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.tir.expression.step.Step;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Visit counters for an object, together with helpers for the keys of accessed data of lists and
 * optionals.
 */
public class ObjectVisitInfo {
  /** Step that creates the object. */
  public final Step objectMaker;

  /**
   * Minimum number of observed visits required to assume truthiness of an object's {@link
   * Object#equals(Object)} result holds between states of the object.
   */
  public final int minAssertSameVisit;

  /** Maximum number of visits allowed. */
  public final int maxAllowedVisits;

  /** Number of visits so far. */
  public int numVisits;

  /**
   * Keys of an accessed {@link List} or {@link Optional}. For example, the list {@code [a, b]} has
   * accesses of {"<data>", "<data:0>", "<data:1>"}.
   */
  public static Set<Access> expandAccesses(Set<Access> accesses) {
    // Each access is expanded on its own and the results are gathered into one set. An empty input
    // gives an empty set.
    return accesses.stream().flatMap(ObjectVisitInfo::expandAccess).collect(CollectorUtils.toSet());
  }

  /**
   * Only "<data>" keys expand. A List of size n adds n element keys; for example, size 2 adds
   * "<data:0>" and "<data:1>". An Optional adds "<data:present>". The given access is always kept.
   */
  public static Stream<Access> expandAccess(Access access) {
    if (!access.field.equals("<data>")) {
      return Stream.of(access);
    } else if (access.obj instanceof List) {
      // An empty list yields only the original access.
      return Stream.concat(
          Stream.of(access),
          IntStream.range(0, ((List<?>) access.obj).size())
              .mapToObj(i -> ofDataElement(access.obj, i)));
    } else if (access.obj instanceof Optional) {
      return Stream.of(access, new Access(access.obj, "<data:present>"));
    } else {
      return Stream.of(access);
    }
  }

  /** Key of the data of the given object. */
  public static Access ofData(@Nullable Object obj) {
    return new Access(obj, "<data>");
  }

  /** Key of the element at the given index of the given object's data. */
  public static Access ofDataElement(Object arr, int i) {
    // The index is written in decimal, so object x at index 3 gives the key "<data:3>".
    return new Access(arr, String.format("<data:%d>", i));
  }

  /** Class cannot be constructed. */
  private ObjectVisitInfo() {
    // Throws if it is ever invoked, including through reflection.
    throw new AssertionError("Class cannot be constructed");
  }

  /**
   * Construct an object visit info of the specified data. The minimum number of same-object visits
   * is always one.
   */
  public ObjectVisitInfo(Step objectMaker, int minVisits, int maxAllowedVisits) {
    this(objectMaker, 1, maxAllowedVisits, 0);
  }

  /** Construct an object visit info of the specified data; the visit count always starts at zero. */
  private ObjectVisitInfo(
      Step objectMaker, int minAssertSameVisit, int maxAllowedVisits, int initialVisits) {
    this.objectMaker = objectMaker;
    this.minAssertSameVisit = minAssertSameVisit;
    this.maxAllowedVisits = maxAllowedVisits;
    this.numVisits = 0;
  }

  @Override
  public String toString() {
    // Lists all four fields for debug output. Keep it in step when fields are added.
    return "ObjectVisitInfo{"
        + "objectMaker="
        + objectMaker
        + ", minAssertSameVisit="
        + minAssertSameVisit
        + ", maxAllowedVisits="
        + maxAllowedVisits
        + ", numVisits="
        + numVisits
        + '}';
  }
}
