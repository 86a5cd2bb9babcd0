package com.zalviren.cover.agent.coverage;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A set of control-flow edges between basic blocks, as recorded by {@link EdgeCoverageRuntime}.
 * An edge is stored as one long: the source block in the high and the target in the low 32 bits.
 */
public class EdgeCoverage {
  private final Set<Long> edges;
  private final boolean immutable;

  public EdgeCoverage() {
    this(new HashSet<>(), false);
  }

  private EdgeCoverage(Set<Long> edges, boolean immutable) {
    this.edges = edges;
    this.immutable = immutable;
  }

  static long edge(int from, int to) {
    return ((long) from << 32) | (to & 0xffffffffL);
  }

  /**
   * Records the edge between two blocks.
   *
   * @return Whether the edge is new.
   */
  synchronized boolean add(int from, int to) {
    checkMutable();
    return edges.add(edge(from, to));
  }

  /**
   * Adds every edge of the other coverage.
   *
   * @return Whether any edge was new.
   */
  public boolean addAll(EdgeCoverage other) {
    Set<Long> otherEdges = other.snapshot();
    synchronized (this) {
      checkMutable();
      return edges.addAll(otherEdges);
    }
  }

  /** @return Whether every edge of the other coverage is in this one. */
  public boolean containsAll(EdgeCoverage other) {
    Set<Long> otherEdges = other.snapshot();
    synchronized (this) {
      return edges.containsAll(otherEdges);
    }
  }

  public synchronized boolean isEmpty() {
    return edges.isEmpty();
  }

  /** @return A copy that no longer changes and refuses changes. */
  public EdgeCoverage getImmutableCopy() {
    return new EdgeCoverage(snapshot(), true);
  }

  private synchronized Set<Long> snapshot() {
    return new HashSet<>(edges);
  }

  private void checkMutable() {
    if (immutable) {
      throw new UnsupportedOperationException("immutable edge coverage");
    }
  }

  @Override
  public synchronized String toString() {
    return edges.stream()
        .sorted()
        .map(e -> (int) (e >> 32) + "->" + (int) (long) e)
        .collect(Collectors.joining(", ", "[", "]"));
  }
}
