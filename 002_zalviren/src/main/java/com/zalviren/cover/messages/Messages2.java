package com.zalviren.cover.messages;

/**
 * Texts of the client side, one constant each.
 */
public final class Messages2 {

  private Messages2() {
  }

  /** Reason given when a server answers with something the client cannot read. */
  public static final String UNEXPECTED = "Unexpected response from the server";

  /** Heading of the report's group of messages that are shown to support only. */
  public static final String SUPPORT_ONLY_GROUP = "Support only";

  /** Said when closing the analytics sink failed (analytics never stop the caller). */
  public static final String ANALYTICS_CLOSE_FAILED = "Could not close the analytics sink";

  /** Said when recording an analytics event failed (analytics never stop the caller). */
  public static final String ANALYTICS_RECORD_FAILED = "Could not record the analytics event";
}
