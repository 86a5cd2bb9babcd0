package com.zalviren.combiner.combination;

import com.zalviren.cover.commons.reflect.Member;

import java.util.Optional;

/**
 * Unchecked, so combination failures pass up without throws clauses.
 */
public class CombinationException extends RuntimeException {

  private final Optional<Member> detail;

  public CombinationException() {
    super();
    this.detail = Optional.empty();
  }

  public CombinationException(String message) {
    super(message);
    this.detail = Optional.empty();
  }

  public CombinationException(Throwable cause) {
    super(cause);
    this.detail = Optional.empty();
  }

  public CombinationException(String message, Throwable cause) {
    super(message, cause);
    this.detail = Optional.empty();
  }

  /**
   * @param detail the member the failure is about, e.g. the test that is already present; empty
   *     when it is not known
   */
  public CombinationException(Optional<Member> detail) {
    super();
    this.detail = detail;
  }

  /** The member the failure is about, when one is known. */
  public Optional<Member> getDetail() {
    return detail;
  }
}
