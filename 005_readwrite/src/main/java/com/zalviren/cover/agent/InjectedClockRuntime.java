package com.zalviren.cover.agent;

/**
 * The runtime that the clock instrumentation ({@code cover.clock.ClockMethodVisitor}) redirects
 * clock calls to: instrumented code calls the static method that {@code cover.clock.ClockMethods}
 * names for each clock method. Those names come from an encrypted resource that is not shipped,
 * so no method of this class can be named here; {@code ClockMethods} fails to load instead.
 */
public final class InjectedClockRuntime {
  private InjectedClockRuntime() {}
}
