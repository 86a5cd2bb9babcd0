package com.zalviren.tir;

import com.zalviren.tir.expression.StepKind;
import com.zalviren.tir.expression.step.Step;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Every default method reads through getSteps, so it sees the current contents.
 */
public interface StepContainer extends Iterable<Step> {
  List<Step> getSteps();

  /**
   * Returns the first step of that kind in list order, or empty if there is none.
   */
  default Optional<Step> findByKind(final StepKind stepKind) {
    return stream().filter(s -> s.getKind().equals(stepKind)).findFirst();
  }

  /**
   * Returns the step of that identity (its reference, which a deep copy keeps), or empty if there is none.
   */
  default Optional<Step> findByIdentity(final String identity) {
    return stream().filter(s -> s.getIdentity().equals(identity)).findFirst();
  }

  @Override
  default Iterator<Step> iterator() {
    return getSteps().iterator();
  }

  default boolean isEmpty() {
    return getSteps().isEmpty();
  }

  default int size() {
    return getSteps().size();
  }

  default Stream<Step> stream() {
    return getSteps().stream();
  }
}
