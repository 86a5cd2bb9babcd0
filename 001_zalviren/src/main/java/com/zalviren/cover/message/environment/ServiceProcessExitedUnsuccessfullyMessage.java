/*
 * Reports that a dependent service process exited with a failure code during startup. It stores
 * the service name and the exit code, and records no cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * The dependent service process exited with a failure exit code while starting up.
 */
public class ServiceProcessExitedUnsuccessfullyMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;
  public final int exitCode;

  public ServiceProcessExitedUnsuccessfullyMessage(String service, int exitCode) {
    this.service = service;
    this.exitCode = exitCode;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // %d prints the int exit code, so service "test" with code 1 gives "Failed to start up test:
    // The process exited with exit code 1".
    return String.format(
        "Failed to start up %s: The process exited with exit code %d", service, exitCode);
  }

  static List<ServiceProcessExitedUnsuccessfullyMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceProcessExitedUnsuccessfullyMessage("test", 1));
  }
}
