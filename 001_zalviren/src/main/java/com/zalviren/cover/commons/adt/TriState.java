package com.zalviren.cover.commons.adt;

/** A decision that may be left open: yes, no, or not known (maybe). */
public enum TriState {
  YES,
  NO,
  MAYBE
}
