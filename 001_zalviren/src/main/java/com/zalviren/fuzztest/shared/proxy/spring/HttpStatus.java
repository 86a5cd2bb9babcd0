package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * A Spring {@code HttpStatus} of the user's Spring version: the statuses MockMvcAssertions names
 * with a matcher of their own (any other code is matched by its number).
 */
public enum HttpStatus {
  OK,
  CREATED,
  ACCEPTED,
  NO_CONTENT,
  FOUND,
  FORBIDDEN,
  NOT_FOUND
}
