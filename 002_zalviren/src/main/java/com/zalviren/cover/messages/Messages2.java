package com.zalviren.cover.messages;

/**
 * Texts of the client side, one constant each.
 */
public final class Messages2 {

  private Messages2() {
  }

  /** Reason given when a server answers with something the client cannot read. */
  public static final String UNEXPECTED = "Unexpected response from the server";
}
