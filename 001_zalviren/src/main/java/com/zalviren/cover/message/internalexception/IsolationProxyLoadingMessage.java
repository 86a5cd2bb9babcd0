/*
 * Reports that a proxy class could not be loaded, storing the class name and attaching the failure
 * as the cause.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class IsolationProxyLoadingMessage extends InternalMessage {
  public final String className;

  public IsolationProxyLoadingMessage(
      @JsonProperty("className") String className, @JsonProperty("cause") Throwable cause) {
    this.className = className;
    initCause(cause);
  }

  /**
   * Hidden from Jackson, which uses the string constructor. It keeps only the simple name, so the
   * test instance records "IsolationProxyLoadingMessage" with no package.
   */
  @JsonIgnore
  public IsolationProxyLoadingMessage(Class<?> classToLoad, Throwable cause) {
    this(classToLoad.getSimpleName(), cause);
  }

  static List<IsolationProxyLoadingMessage> createTestInstances() {
    return Collections.singletonList(
        new IsolationProxyLoadingMessage(IsolationProxyLoadingMessage.class,
           new Exception("A test cause."))
    );
  }


  @Override
  @JsonIgnore
  public String getMessage() {
    // getCauseMessage is concatenated directly after the class name; no separator is added here.
    return "Could not load proxy class " + className + getCauseMessage();
  }
}
