/*
 * Reports that a dependent service ran out of resources while running one method. It keeps that
 * method's signature and the throwable behind the failure, and Jackson rebuilds both from the
 * method and cause properties.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The dependent service ran out of resources while running the given method.
 */
public class ServiceShutdownMessage extends EnvironmentMessage {

  public final MethodSignature method;

  public ServiceShutdownMessage(
      @JsonProperty("method") MethodSignature method,
      @JsonProperty("cause") Throwable cause) {
    this.method = method;
    this.initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The method appears quoted in its string form; the cause is not part of the text.
    return "Out of resources running '" + method + "'";
  }

  static List<ServiceShutdownMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceShutdownMessage(MethodSignature.of("com.example.MyClass", "addIntegers", "(II)I"), new OutOfMemoryError()));
  }
}
