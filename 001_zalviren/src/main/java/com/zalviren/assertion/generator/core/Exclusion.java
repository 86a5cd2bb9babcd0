package com.zalviren.assertion.generator.core;

/**
 * Reason why an assert was not generated while processing a test case.
 * Special case E_NONE means no exclusion occurred and an assertion was kept.
 */
public enum Exclusion {
  /** No exclusion occurred. */
  E_NONE,
  /** The assertion produced a failure. */
  E_FAILURE,
  /** An assert targeted on the same location was present already. */
  E_OTHER_COVERED,
  /** The assert was provisionally kept, but in the end removed. */
  E_LAST_RESORT,
  /** A null invariance assert was removed. */
  E_NULL_INVARIANCE,
  /** The assertion was ignored because pointing to an indirect reference. */
  E_INDIRECT,
  /** Any other reason. */
  E_OTHER
}
