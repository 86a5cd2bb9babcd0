package com.zalviren.cover.ris.trace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuilds the call tree of a trace from the sequence clocks of its events. Each record carries
 * the thread's clock when the invocation began and when it ended, so an invocation is the caller of
 * the ones that begin and end within its two clocks. Events are handed in thread by thread, each
 * thread's in the order of their begin clock, with their index in the event list set.
 */
final class CallStacks {

  /** An invocation still open, with its end clock. */
  private static final class Frame {
    final Invocation2 invocation;
    final long end;

    Frame(Invocation2 invocation, long end) {
      this.invocation = invocation;
      this.end = end;
    }
  }

  private final Map<Integer, Deque<Frame>> stacks = new LinkedHashMap<>();

  /** Index of the last event of each thread. */
  private final Map<Integer, Integer> lastIndex = new LinkedHashMap<>();

  /**
   * Takes the next event and its end clock: sets its parent (the index of its caller in depth, -1
   * for none) and returns the invocations that ended before it began, with their end index set.
   */
  List<Invocation2> popCallees(Event event, long end) {
    Deque<Frame> stack = stacks.computeIfAbsent(event.threadId, k -> new ArrayDeque<>());
    List<Invocation2> ended = new ArrayList<>();
    while (!stack.isEmpty() && stack.peek().end < event.sequenceNumber) {
      ended.add(close(stack.pop()));
    }
    event.depth = stack.isEmpty() ? -1 : stack.peek().invocation.start;
    event.end = event.start;
    lastIndex.put(event.threadId, event.start);
    if (event instanceof Invocation2) {
      stack.push(new Frame((Invocation2) event, end));
    }
    return ended;
  }

  /** Ends every invocation still open, as at the end of the trace. */
  List<Invocation2> finishAll() {
    List<Invocation2> ended = new ArrayList<>();
    for (Deque<Frame> stack : stacks.values()) {
      while (!stack.isEmpty()) {
        ended.add(close(stack.pop()));
      }
    }
    return ended;
  }

  /** The callees of an invocation are the events of its thread up to the last one seen. */
  private Invocation2 close(Frame frame) {
    Invocation2 invocation = frame.invocation;
    invocation.end = lastIndex.get(invocation.threadId);
    return invocation;
  }
}
