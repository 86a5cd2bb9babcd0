package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.logging.LogSupport;

import org.slf4j.Logger;

/**
 * Allows thread to invoke potentially dangerous operations.
 *
 * <p>Usage:
 * <pre>
 *   try (TemporarilyRelaxPolicy relaxed = new TemporarilyRelaxPolicy(true)) {
 *     // Do something dirty
 *   }
 * </pre>
 */
public class TemporarilyRelaxPolicy implements AutoCloseable {

  private static final Logger logger = LogSupport.getLogger(TemporarilyRelaxPolicy.class);

  /**
   * This is the policy in force at construction. close() restores it whether or not it was
   * relaxed.
   */
  private final UserCodeExecutionPolicy original;

  /**
   * With relaxed set to false, nothing changes, and close() reinstates the same policy.
   */
  public TemporarilyRelaxPolicy(boolean relaxed) {
    original = UserCodeSecurityManager.INSTANCE.getPolicy();
    if (relaxed) {
      UserCodeSecurityManager.INSTANCE.setPolicy(UserCodeExecutionPolicy.makePermissive());
    }
  }

  @Override
  public void close() {
    UserCodeSecurityManager.INSTANCE.setPolicy(original);
  }

}
