package com.zalviren.cover.agent.coverage;

/** Chooses the classes whose execution is recorded. */
public interface RecordingFilter {
  /**
   * @param clazz A class whose instrumented code runs.
   * @return Whether events of this class are recorded.
   */
  boolean matches(Class<?> clazz);
}
