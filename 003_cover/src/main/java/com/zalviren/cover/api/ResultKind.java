package com.zalviren.cover.api;

/**
 * What kind of result a generated test class is.
 */
public enum ResultKind {
  /** Not known. */
  UNKNOWN
}
