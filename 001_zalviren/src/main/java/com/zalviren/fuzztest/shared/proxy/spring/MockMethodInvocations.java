package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * Tracks, per mock instance and per method, how often it was called stubbed or un-stubbed and a
 * capped sample of the arguments it was called with.
 */
public class MockMethodInvocations {

  static class InvocationsOnMockedObject {

    private final Map<Method, MethodInvocations> invocations = new LinkedHashMap<>();

    /**
     * Adds a stubbed invocation on the mocked object, described by the essential properties of
     * InvocationOnMock (method and arguments).
     */
    public synchronized void addStubbedInvocation(Method method, Object[] arguments) {
      // A method gets an entry only when first invoked, so methods never called are absent from
      // every result below.
      final MethodInvocations mi = invocations.computeIfAbsent(method, k -> new MethodInvocations());
      mi.addStubbedInvocation(arguments);
    }

    /**
     * Adds an un-stubbed invocation on the mocked object, described by the essential properties of
     * InvocationOnMock (method and arguments).
     */
    public synchronized void addUnstubbedInvocation(Method method, Object[] arguments) {
      final MethodInvocations mi = invocations.computeIfAbsent(method, k -> new MethodInvocations());
      mi.addUnstubbedInvocation(arguments);
    }

    /** Returns the list of methods that were invoked in un-stubbed fashion only. */
    public List<Method> getMethodsInvokedOnlyUnstubbed() {
      // Sorting by Method.toString gives a stable order; the map holds methods in first-invocation
      // order.
      return invocations.entrySet().stream()
          .filter(
              entry -> entry.getValue().hasUnstubbedInvocations()
                  && !entry.getValue().hasStubbedInvocations())
          .map(Map.Entry::getKey)
          .sorted(Comparator.comparing(Method::toString))
          .collect(Collectors.toList());
    }

    /**
     * Returns a mapping of invoked methods to their number of stubbed invocations, ordered by
     * method.
     */
    public Map<Method, Long> getStubbedMethodCounts() {
      // The LinkedHashMap keeps the sorted order; the merge function never runs because each
      // method is a key only once.
      return invocations.entrySet().stream()
          .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
          .collect(Collectors.toMap(Map.Entry::getKey,
              entry -> entry.getValue().getNumOfStubbedInvocations(), (v1, v2) -> v1,
              LinkedHashMap::new));
    }

    /** Returns an immutable list of observed arguments for the given mocked method. */
    public List<List<Object>> getObservedArguments(Method method) {
      final MethodInvocations mi = invocations.get(method);
      if (mi == null) {
        // A method never invoked on this mock yields an empty list, not null.
        return Collections.emptyList();
      }
      return mi.getObservedArguments();
    }
  }

  // mocks are identity based objects so use an identity map here
  private final Map<Object, InvocationsOnMockedObject> invocationsOnMockedObjects
      = Collections.synchronizedMap(new IdentityHashMap<>());

  /**
   * Adds an invocation on the mocked object, described by the essential properties of
   * InvocationOnMock (method and arguments).
   */
  public void addInvocation(Object mock, Method method, boolean stubbed,
      Object... arguments) {

    // The check and creation run under the synchronized map's lock, so concurrent first calls on
    // one mock share a single record.
    final InvocationsOnMockedObject mi =
        invocationsOnMockedObjects.computeIfAbsent(mock, k -> new InvocationsOnMockedObject());

    // arguments are only recorded for generic methods
    final Object[] args = method.getTypeParameters().length != 0 ? arguments : null;

    // Non-generic methods arrive with null arguments here, so they are counted but contribute no
    // observed arguments.
    if (stubbed) {
      mi.addStubbedInvocation(method, args);
    } else {
      mi.addUnstubbedInvocation(method, args);
    }
  }

  /**
   * Drops all invocations on all mocks.
   */
  public void clear() {
    invocationsOnMockedObjects.clear();
  }

  /**
   * Returns the set of currently mocked objects.
   */
  public Set<Object> getMockedObjects() {
    // Copy of the current keys: later invocations or clear do not change the returned set.
    synchronized (invocationsOnMockedObjects) {
      return Collections.unmodifiableSet(new LinkedHashSet<>(invocationsOnMockedObjects.keySet()));
    }
  }

  /**
   * Returns the mapping of invoked methods to their respective number of stubbed invocations. Only
   * invoked methods are part of this, an empty map is returned for objects without invocations.
   */
  public Map<Method, Long> getStubbedMethodCountsFor(Object mock) {
    final InvocationsOnMockedObject mi = invocationsOnMockedObjects.get(mock);
    if (mi == null) {
      // An unknown mock gives an empty map rather than null.
      return Collections.unmodifiableMap(Collections.emptyMap());
    }
    return Collections.unmodifiableMap(mi.getStubbedMethodCounts());
  }

  /**
   * Returns the list of methods that were invoked in un-stubbed fashion only. Note that, due to
   * implementation reasons, only methods are reported that are invoked at least once in an
   * un-stubbed fashion.
   */
  public List<Method> getMethodsInvokedOnlyUnstubbedFor(Object mock) {
    final InvocationsOnMockedObject mi = invocationsOnMockedObjects.get(mock);
    if (mi == null) {
      return Collections.unmodifiableList(Collections.emptyList());
    }
    return Collections.unmodifiableList(mi.getMethodsInvokedOnlyUnstubbed());
  }

  /** Returns the observed arguments for the given method on the given mock. */
  public List<List<Object>> getObservedArgumentsForMockedMethod(Object mock, Method method) {
    final InvocationsOnMockedObject mi = invocationsOnMockedObjects.get(mock);
    if (mi == null) {
      return Collections.emptyList();
    }
    return mi.getObservedArguments(method);
  }

  /**
   * Per method, only the first 20 argument lists are kept; the counters keep growing past that.
   */
  private static final int OBSERVED_ARGUMENTS_MAX = 20;

  static class MethodInvocations {

    private final LongAdder unstubbedInvocations = new LongAdder();
    private final LongAdder stubbedInvocations   = new LongAdder();

    // A list of observed arguments.
    private final List<List<Object>> observedArguments = new ArrayList<>();

    /**
     * Adds an unstubbed invocation on the mocked object, described by the essential properties of
     * InvocationOnMock (method and arguments).
     */
    public void addUnstubbedInvocation(Object[] arguments) {
      unstubbedInvocations.increment();
      addObservedArguments(arguments);
    }

    /**
     * Adds a stubbed invocation on the mocked object, described by the essential properties of
     * InvocationOnMock (method and arguments).
     */
    public void addStubbedInvocation(Object[] arguments) {
      stubbedInvocations.increment();
      addObservedArguments(arguments);
    }

    private void addObservedArguments(Object[] arguments) {
      // Zero-argument calls are never recorded, and the 21st and later lists are dropped.
      if (arguments == null || arguments.length == 0
          // Cap the number of observations we record.
          || observedArguments.size() >= OBSERVED_ARGUMENTS_MAX) {
        return;
      }

      // Arrays.asList wraps the given array without copying, so later changes to that array show
      // through.
      observedArguments.add(Collections.unmodifiableList(Arrays.asList(arguments)));
    }

    /**
     * Check whether this method has been invoked in a stubbed context.
     *
     * @return {@code true} if mocked method was invoked in stubbed context, {@code false} otherwise
     */
    public boolean hasStubbedInvocations() {
      return stubbedInvocations.longValue() > 0;
    }

    /**
     * Check whether this method has been invoked in an un-stubbed context.
     *
     * @return {@code true} if mocked method was invoked in un-stubbed context, {@code false}
     * otherwise
     */
    public boolean hasUnstubbedInvocations() {
      return unstubbedInvocations.longValue() > 0;
    }

    /**
     * Returns the stubbed number of invocations observed for the method.
     *
     * @return number of stubbed invocations
     */
    public long getNumOfStubbedInvocations() {
      return stubbedInvocations.longValue();
    }

    /**
     * Returns an immutable list of observed arguments for this method.
     *
     * @return immutable list of invocation observations
     */
    public List<List<Object>> getObservedArguments() {
      // Read-only view of the live list, so arguments recorded later appear in it.
      return Collections.unmodifiableList(observedArguments);
    }
  }
}
