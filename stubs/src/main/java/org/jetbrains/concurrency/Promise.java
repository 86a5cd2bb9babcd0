/*
 * Stand-in for the IntelliJ platform's org.jetbrains.concurrency.Promise (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.concurrency;

/** A result that comes later. */
public interface Promise<T> {
  T blockingGet(int timeoutMillis) throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException;
}
