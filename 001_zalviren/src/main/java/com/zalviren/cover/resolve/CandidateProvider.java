package com.zalviren.cover.resolve;

import com.zalviren.tir.types.term.ArgumentFlags;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** Interface for components supplying resolution candidates. */
public interface CandidateProvider {
  /** Provide values of requested type. */
  List<RankedValue> findValues(ArgumentFlags requested, ObjectRequest current);

  /** All values; by default the same as {@link #findValues}. */
  default List<RankedValue> findAllValues(ArgumentFlags requested, ObjectRequest current) {
    return findValues(requested, current);
  }

  /** Provide functions returning requested type. */
  List<RankedFunction> findFunctions(ArgumentFlags requested, ObjectRequest current);

  /** Get values for specified type with a request built from it. */
  default List<RankedValue> findValuesAt(ArgumentFlags requested, int remaining) {
    // This request carries only origin, remaining and scope. Label, owner and context are null,
    // required and strict are false, and index 0 and period 1 come from the builder defaults.
    ObjectRequest current =
        ObjectRequest.builder(remaining, requested.getDefiningType())
            .setScope(requested.getDefiningType())
            .build();
    return findValues(requested, current);
  }

  /** Get single top ranked value for specified type. */
  default Optional<RankedValue> findBestValue(ArgumentFlags requested, ObjectRequest current) {
    // Picks the highest rank. Stream.max keeps the earlier element on ties, so list order breaks
    // ties, and an empty list gives an empty Optional.
    return findValues(requested, current).stream().max(Comparator.naturalOrder());
  }

  /** Get the top ranked function, if any. */
  default Optional<RankedFunction> findBestFunction(ArgumentFlags requested, ObjectRequest current) {
    // Same rule as findBestValue: highest rank wins, and ties go to the first function in list
    // order.
    return findFunctions(requested, current).stream().max(Comparator.naturalOrder());
  }
}
