package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Use this class to report an issue if there is no fitting BaseMessage.
 *
 * <p>What this does is to create a BaseMessage with an embedded reason String.
 */
public class UnexpectedMessage extends InternalMessage {
  public final String reason;

  /**
   * For reports with no underlying exception. The cause is passed on as null.
   */
  public UnexpectedMessage(String reason) {
    this(reason, null);
  }

  public UnexpectedMessage(@JsonProperty("reason") String reason,
                           @Nullable @JsonProperty("cause") Throwable cause) {
    this.reason = reason;
    initCause(cause);
  }

  static List<UnexpectedMessage> createTestInstances() {
    return Arrays.asList(
        new UnexpectedMessage("Something went wrong." , new Exception("A test cause.")),
        new UnexpectedMessage("Something went wrong.", null)
    );
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Only the reason appears in the text. A cause, when given, is attached but never quoted.
    return "Unexpected error: " + reason;
  }
}
