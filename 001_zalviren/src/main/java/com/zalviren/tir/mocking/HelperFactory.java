package com.zalviren.tir.mocking;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.GenerationContext;
import com.zalviren.tir.types.term.ClassTypeTerm;

/** Responsible for producing {@link InvocationHelper} instances. */
@FunctionalInterface
public interface HelperFactory {
  /**
   * Create an invocation helper for the provided type and attribute.
   *
   * @param context the generation context
   * @param attribute to get helper for
   * @param instanceType of the attribute itself
   * @param recordingFilter to reject classes
   * @return a helper for instantiating the attribute
   */
  InvocationHelper createHelper(
      GenerationContext context,
      Attribute attribute,
      ClassTypeTerm instanceType,
      RecordingFilter recordingFilter);
}
