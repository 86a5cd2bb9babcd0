package com.zalviren.cover.sandbox.state;

import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;

/**
 * Whether the sandbox that user code runs in can be set up in this process: its built-in
 * execution policy must be readable. A generation run checks it before it starts and reports the
 * error when it is not ready.
 */
public final class Sandbox {

  private static final Sandbox CURRENT = new Sandbox();

  private boolean ready;

  private Exception error;

  private Sandbox() {
  }

  /** The sandbox of this process. */
  public static Sandbox current() {
    return CURRENT;
  }

  /** Forgets the outcome of earlier checks, so the next one sets the sandbox up again. */
  public synchronized void reset() {
    ready = false;
    error = null;
  }

  /**
   * Sets the sandbox up unless it is ready already, trying again up to the given number of times
   * after a failure.
   *
   * @param retries further attempts after a failed one
   * @return whether the sandbox is ready; if not, {@link #getError()} tells why
   */
  public synchronized boolean isReady(int retries) {
    for (int attempt = 0; !ready && attempt <= retries; attempt++) {
      try {
        UserCodeExecutionPolicy.makeDefault();
        ready = true;
        error = null;
      } catch (Exception e) {
        error = e;
      }
    }
    return ready;
  }

  /** Why the last check failed; null when the sandbox is ready or was not checked since reset. */
  public synchronized Exception getError() {
    return error;
  }
}
