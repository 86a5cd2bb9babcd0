/*
 * Wraps a ClasspathIndex in a dynamic proxy that times every call. Each method gets its own named
 * MethodTimer segment in the handler's TimeSeriesBuilder, and the builder's total stopwatch also
 * runs around each call. Calling b() on the proxy returns that builder instead of reaching the
 * delegate. Closing the proxy writes a per-method timing table at trace level.
 */
package com.zalviren.engine;

import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static org.apache.commons.lang3.StringUtils.leftPad;
import static org.apache.commons.lang3.StringUtils.rightPad;

import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.cover.commons.timing.SegmentScope;
import com.zalviren.cover.commons.timing.Stopwatch;
import com.zalviren.cover.commons.timing.TimeSeriesBuilder;
import com.zalviren.cover.commons.timing.TimeSeriesView;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.logging.Phase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Wraps a delegate instance of the {@link ClasspathIndex} interface as a proxy class that
 * measures the time spent with each method.
 */
public interface TimedProxy extends ClasspathIndex {
  // looked up by name in TimingHandler
  TimeSeriesView b();

  /**
   * The proxy uses the delegate's class loader and implements only TimedProxy, which is why the
   * cast to TimedProxy holds.
   */
  static TimedProxy createTimedProxy(ClasspathIndex delegate) {
    return (TimedProxy) Proxy.newProxyInstance(
      delegate.getClass().getClassLoader(),
      new Class<?>[] { TimedProxy.class },
      new TimingHandler(delegate));
  }
  
  final class TimingHandler implements InvocationHandler {
    /**
     * One registry per handler, so the total stopwatch covers the calls of this proxy alone.
     */
    private final TimeSeriesBuilder timerRegistry = new TimeSeriesBuilder("TUCI");
    private final ClasspathIndex delegate;

    public TimingHandler(ClasspathIndex delegate) {
      this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object receiver, Method method, @Nullable Object[] args) {
      try {
        return invokeTimed(method, args);
      } finally {
        // The proxy passes null arguments for a method without parameters, so this matches
        // close(). Because the check sits in the finally block, the timings are logged after the
        // delegate has been closed, even if close threw.
        if (args == null && "close".equals(method.getName())) {
          logTimings();
        }
      }
    }

    private Object invokeTimed(Method method, @Nullable Object[] args) {
      try {
        // The b() call is answered here because the delegate itself does not implement TimedProxy.
        if (args == null && TimedProxy.class.getMethod("b").getName().equals(method.getName())) {
          return timerRegistry;
        } else {
          // For a delegate of class ClasspathIndexImpl and method close, the name is
          // "ClasspathIndexImpl.close(..)". MethodTimer keeps a static registry keyed by this
          // name, so proxies over the same delegate class add to the same timer.
          String name = delegate.getClass().getSimpleName() + "." + method.getName() + "(..)";
          // Both scopes close in reverse order when the call returns or throws.
          try (SegmentScope __ = 
                    new SegmentScope(timerRegistry.getOrCreateSegment(name,
                                                                      () -> MethodTimer.getOrCreate(name)));
               SegmentScope ___ =
                    new SegmentScope(timerRegistry.getTotalStopwatch())) {
            return method.invoke(delegate, args);
          }
        }
      } catch (Throwable e) {
        // Reflection wraps the delegate's exceptions in InvocationTargetException. Unwrapping them
        // means callers see the same exception as from a direct call, and checked exceptions pass
        // through without being declared.
        throw rethrowUnchecked(
          e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e);
      }
    }

    /**
     * Throws the exception without wrapping, making it an unchecked exception.
     *
     * @param <T> exception type
     * @param checked exception to be thrown.
     * @return nothing, there is nothing to return as the exception above always gets thrown.
     * @throws T exception that is always thrown.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable checked)
    throws T {
      // The cast to T is erased and never checked, so the original throwable is thrown as it is.
      throw (T) checked;
    }

    private void logTimings() {
      // The phase is switched to reporting even when trace logging is off.
      ClassExclusions.setPhase(Phase.REPORTING_PHASE);
      final Logger logger = LogSupport.getLogger(ClasspathIndex.class);
      if (logger.isTraceEnabled()) {
        List<String> labels =
          timerRegistry.segmentNames()
                       .stream()
                       .map(String::valueOf)
                       .collect(Collectors.toList());

        // There is always at least one label, because close itself was timed as a segment before
        // this runs. If the longest label has 20 characters, the name column is 25 wide.
        int nameLength = labels.stream().mapToInt(String::length).max().getAsInt() + 5;
        StringBuilder sorted = new StringBuilder();
        sorted.append(delegate);
        String title = " method timings (min < avg < max):\n";
        sorted.append(title);
        for (String label : labels) {
          Stopwatch t =
                timerRegistry.getOrCreateSegment(label,
                                                 () -> {
                                                   // Every label comes from segmentNames, so its
                                                   // segment already exists and this supplier should
                                                   // never run.
                                                   throw new AssertionError(
                                                     "timer " + label + "should already exist");
                                                 });
          if (t instanceof MethodTimer) {
            MethodTimer methodTimer = ((MethodTimer) t);
            // A count of 3 becomes "3 " left-padded to "    3 ". The average is cut down to whole
            // milliseconds.
            sorted.append(leftPad(methodTimer.getCount() + " ", 6))
                  .append("calls to ")
                  .append(rightPad(label + "(..):", nameLength))
                  .append(leftPad(String.valueOf((int) methodTimer.getAverageMillis()), 6))
                  .append("ms")
                  .append(" < ")
                  .append(leftPad(String.valueOf(methodTimer.getMaxMillis()), 6))
                  .append("ms")
                  .append(" totalling ")
                  .append(leftPad(String.valueOf(methodTimer.getTotalMillis()), 6))
                  .append("ms")
                  .append("\n");
          } else {
            // other timers only report their total
            sorted.append(leftPad("", 6))
                  .append("calls to ")
                  .append(rightPad(label + "(..):", nameLength))
                  .append(leftPad("", 11)) // width of the average column
                  .append(leftPad("", 9)) // width of the max column
                  .append("totalling ")
                  .append(
                    leftPad(String.valueOf(NANOSECONDS.toMillis(t.getElapsedNanos())), 6))
                  .append("ms")
                  .append("\n");
          }
        }
        // The whole table goes out as one trace message, headed by the delegate's toString.
        logger.trace(sorted.toString());
      }
    }
  }
}
