package com.zalviren.cover.agent;

/**
 * The runtime that the clock instrumentation ({@code cover.clock.ClockMethodVisitor}) redirects
 * clock calls to: instrumented code calls the static method that {@code cover.clock.ClockMethods}
 * names for each clock method. Those names come from an encrypted resource that is not shipped,
 * so no method of this class can be named here; {@code ClockMethods} fails to load instead.
 */
public final class InjectedClockRuntime {
  private InjectedClockRuntime() {}

  /**
   * The time that the clock methods answer with while a test runs: a past time and a future time
   * to validate an assertion against, or the time of the observation. Opening one makes it the
   * current clock until it is closed, when the one it replaced is current again.
   */
  public static final class InjectedClock implements AutoCloseable {
    private static volatile InjectedClock current;

    private final String mode;
    private final InjectedClock previous;

    private InjectedClock(String mode) {
      this.mode = mode;
      this.previous = current;
      current = this;
    }

    public static InjectedClock pastValidation() {
      return new InjectedClock("past validation");
    }

    public static InjectedClock futureValidation() {
      return new InjectedClock("future validation");
    }

    public static InjectedClock observation() {
      return new InjectedClock("observation");
    }

    @Override
    public void close() {
      current = previous;
    }

    @Override
    public String toString() {
      return mode;
    }
  }
}
