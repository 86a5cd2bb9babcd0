/*
 * Reports that the process running a named service ended with an unsuccessful exit code, keeping
 * the service name and the code as an int, with no cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * The process running the service exited unsuccessfully.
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
    // %d prints the code in decimal, so the test instance reads "Failed to start up test: The
    // process exited with exit code 1"; a negative code keeps its minus sign.
    return String.format(
        "Failed to start up %s: The process exited with exit code %d",
        service, exitCode);
  }

  @TestingOnly
  static List<ServiceProcessExitedUnsuccessfullyMessage> createTestInstances() {
    return Collections.singletonList(new ServiceProcessExitedUnsuccessfullyMessage(
        "test",
        1));
  }
}
