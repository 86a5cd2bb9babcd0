/*
 * Reports that a proxy class could not be loaded, with the failure kept as its cause. The class is
 * stored as a name string rather than a Class object, so it can be written to and read back from
 * JSON.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Loading an isolation proxy class failed. */
public class IsolationProxyLoadingMessage extends InternalMessage {

  /**
   * Jackson uses this constructor to rebuild the message, passing className and cause from the
   * serialized form.
   */
  public IsolationProxyLoadingMessage(
      @JsonProperty("className") String className,
      @JsonProperty("cause") Throwable cause) {
    this.className = className;
    initCause(cause);
  }

  /**
   * JsonIgnore keeps Jackson from choosing this constructor; it reduces the Class to its simple
   * name and delegates to the one above.
   */
  @JsonIgnore
  public IsolationProxyLoadingMessage(Class<?> clazz, Throwable cause) {
    // Only the simple name is kept, so the test instance shows IsolationProxyLoadingMessage
    // without its package.
    this(clazz.getSimpleName(), cause);
  }

  @TestingOnly
  static List<IsolationProxyLoadingMessage> createTestInstances() {
    return Collections.singletonList(
        new IsolationProxyLoadingMessage(IsolationProxyLoadingMessage.class,
            new Exception("A test cause.")));
  }

  /**
   * Declared below the constructors but still final, so each constructor must reach the assignment
   * in the first one.
   */
  public final String className;

  @Override
  @JsonIgnore
  public String getMessage() {
    // No separator is inserted before getCauseMessage, so any spacing must come from that helper's
    // result.
    return "Could not load proxy class " + className + getCauseMessage();
  }
}
