/*
 * Reports an SSL failure while connecting to a named dependent service, recording the SSLException
 * as its cause before storing the service name. It implements NonSerializableException, and its
 * constructor carries no JSON annotations.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * An SSL related error occurred while trying to connect to a dependent service.
 */
public class ServiceConnectionSSLMessage extends EnvironmentMessage
    implements NonSerializableException {
  public final String service;

  public ServiceConnectionSSLMessage(String service, SSLException cause) {
    this.initCause(cause);
    this.service = service;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // With service "test" the text starts "Failed to connect to test: SSL error - " and ends with
    // what getCauseMessage returns for the recorded cause.
    return String.format("Failed to connect to %s: SSL error - %s", service, getCauseMessage());
  }

  static List<ServiceConnectionSSLMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceConnectionSSLMessage("test", new SSLException("dummy")));
  }
}
