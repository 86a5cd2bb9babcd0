package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * ExecutionContext keeps track of the domain of the code running in the
 * current thread.
 */
public enum ExecutionContext {
  /**
   * There are no constants: the enum only holds static state and can never be instantiated.
   */
  ;
  /**
   * One reference is shared by every thread that has not switched domain. Setting it changes the
   * default for all of those threads at once.
   */
  static final AtomicReference<ThreadDomain> DEFAULT_THREAD_DOMAIN =
    new AtomicReference<ThreadDomain>(ThreadDomain.CODE_UNDER_OUR_CONTROL);

  /** Map each thread to its domain */
  final static InheritableThreadLocal<AtomicReference<ThreadDomain>>
    domainPerThread =
      new InheritableThreadLocal<>() {
    // Returns the shared reference, not a new one. Child threads inherit the parent's current
    // reference, so a thread started inside a temporary domain starts in that domain.
    @Override
    protected final AtomicReference<ThreadDomain> initialValue() {
      return DEFAULT_THREAD_DOMAIN;
    }
  };

  /** Return the domain for the current thread */
  public static ThreadDomain classifyCurrentThread() {
    // A null thread-local and a null domain both report UNKNOWN.
    AtomicReference<ThreadDomain> threadDomain = domainPerThread.get();
    return (threadDomain==null || threadDomain.get()==null)
      ? ThreadDomain.UNKNOWN : threadDomain.get();
  }

  /** Switch the current thread to the given domain until the result is closed */
  public static TemporaryThreadDomain switchToDomain(ThreadDomain domain) {
    return new TemporaryThreadDomain(domain);
  }

  public static TemporaryThreadDomain switchToCodeUnderOurControl() {
    return switchToDomain(ThreadDomain.CODE_UNDER_OUR_CONTROL);
  }

  /**
   * The previous domain is restored even when the supplier throws.
   */
  public static<T> T
  runInDomain(ThreadDomain domain, Supplier<T> function) {
    try (var x = switchToDomain(domain)) {
      return  function.get();
    }
  }
}
