/*
 * Reports that renaming the class meant to hold the generated tests failed. It carries that class
 * name and the exception that stopped the rename.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Renaming the class that will contain the tests. */
public class RenameTestClassMessage extends InternalMessage {

  public final String testClassName;

  /**
   * The cause parameter is typed Exception rather than Throwable, so an Error cannot be passed
   * here.
   */
  public RenameTestClassMessage(
      @JsonProperty("testClassName") String testClassName,
      @JsonProperty("cause") Exception cause) {
    this.testClassName = testClassName;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // For the test instance the text starts with Renaming class MyClassTest failed: and continues
    // with whatever getCauseNameAndMessage reports for the IOException.
    return "Renaming class " + testClassName + " failed: " + getCauseNameAndMessage();
  }

  @TestingOnly
  static List<RenameTestClassMessage> createTestInstances() {
    return Collections.singletonList(
        new RenameTestClassMessage("MyClassTest", new IOException("Unable to read file")));
  }
}
