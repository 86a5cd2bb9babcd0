package com.zalviren.cover.agent.coverage;

/**
 * Records the edges that the running code takes between basic blocks: for each thread, from the
 * block it entered last to the block it enters now. Fed by {@link CoverageRuntime}.
 */
public final class EdgeCoverageRuntime {
  /** Target of the edge from a block that left its method by a return or a throw. */
  static final int EXIT = -1;
  /** Target of the edge from a branch-free boolean method that returned true. */
  static final int TRUE = -2;
  /** Target of the edge from a branch-free boolean method that returned false. */
  static final int FALSE = -3;
  /** Before any block: the source of the first edge of a thread. */
  private static final int NONE = -4;

  /** Where a thread is: the last block it entered while the given edges were recorded. */
  private static final class Position {
    EdgeCoverage coverage;
    int block;
  }

  private static final ThreadLocal<Position> position = ThreadLocal.withInitial(Position::new);

  private static volatile EdgeCoverage pathCounters = new EdgeCoverage();

  private EdgeCoverageRuntime() {}

  /** @return The edges recorded since the last {@link #reset}; the set still grows. */
  public static EdgeCoverage getPathCounters() {
    return pathCounters;
  }

  /** Starts a new set of edges; sets returned before stay as they are. */
  public static void reset() {
    pathCounters = new EdgeCoverage();
  }

  /**
   * @return The current thread's position in the given recording; a thread that has not entered a
   *     block since the recording started is before any block.
   */
  private static Position positionIn(EdgeCoverage coverage) {
    Position at = position.get();
    if (at.coverage != coverage) {
      at.coverage = coverage;
      at.block = NONE;
    }
    return at;
  }

  /** The thread enters the given block. */
  static void onBlock(int block) {
    EdgeCoverage coverage = pathCounters;
    Position at = positionIn(coverage);
    coverage.add(at.block, block);
    at.block = block;
  }

  /**
   * The thread enters a catch block after a throw at the given instruction of the method; the
   * edge runs from that instruction to the handler.
   */
  static void onCatch(int block, int instructionIndex) {
    EdgeCoverage coverage = pathCounters;
    coverage.add(Integer.MIN_VALUE + instructionIndex, block);
    positionIn(coverage).block = block;
  }

  /** The thread leaves the block it is in towards the given pseudo target. */
  static void onLeave(int target) {
    EdgeCoverage coverage = pathCounters;
    coverage.add(positionIn(coverage).block, target);
  }
}
