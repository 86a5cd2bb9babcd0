package com.zalviren.cover.ris.extract;

/** How extracted tests set up Spring: not at all, from the recorded context configuration, or in full. */
public enum SpringMode {
  NONE,
  CONTEXT_CONFIG,
  FULL
}
