/*
 * Reports a failed rename of a generated test class, keeping the class name and the exception that
 * caused it.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Indicates that there was a failure related to renaming the class of a generated test file */
public class RenameTestClassMessage extends InternalMessage {

  public final String testClassName;

  public RenameTestClassMessage(
      @JsonProperty("testClassName") String testClassName,
      @JsonProperty("cause") Exception cause
      ) {
    this.testClassName = testClassName;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
     // The cause text is appended in every case, unlike ExtractionFromTraceMessage, which adds its
     // cause only when present. The sample gives "Renaming class MyClassTest failed: " plus the
     // IOException's text.
     return "Renaming class " + testClassName + " failed: " + getCauseNameAndMessage();
  }

  static List<RenameTestClassMessage> createTestInstances() {
    return Collections.singletonList(new RenameTestClassMessage("MyClassTest",
        new IOException("Unable to read file")));
  }
}
