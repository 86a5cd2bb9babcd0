/*
 * Reports that the use of a native library broke the JNI sandbox policy. It keeps the library's
 * path and the triggering exception, which Jackson restores from the "library" and "cause"
 * properties.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Thrown when JNI sandbox policy is violated. */
public class JNISandboxPolicyViolationMessage extends LimitationMessage {
  public final String library;

  /** Constructor used by Jackson. */
  @JsonCreator
  public JNISandboxPolicyViolationMessage(
      @JsonProperty("library") String library, @JsonProperty("cause") Throwable e) {
    this.library = library;
    // The cause is kept with the message, but getMessage does not read it, so the text names only
    // the library.
    initCause(e);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "JNI sandbox policy violation use of library: " + library;
  }

  @TestingOnly
  static List<JNISandboxPolicyViolationMessage> createTestInstances() {
    return Collections.singletonList(
        new JNISandboxPolicyViolationMessage("path/to/file.dll", new IllegalStateException()));
  }
}
