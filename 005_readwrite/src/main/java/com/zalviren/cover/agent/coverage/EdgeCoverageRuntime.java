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

  private static final ThreadLocal<int[]> lastBlock = ThreadLocal.withInitial(() -> new int[] {NONE});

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

  /** The thread enters the given block. */
  static void onBlock(int block) {
    int[] last = lastBlock.get();
    pathCounters.add(last[0], block);
    last[0] = block;
  }

  /**
   * The thread enters a catch block after a throw at the given instruction of the method; the
   * edge runs from that instruction to the handler.
   */
  static void onCatch(int block, int instructionIndex) {
    pathCounters.add(Integer.MIN_VALUE + instructionIndex, block);
    lastBlock.get()[0] = block;
  }

  /** The thread leaves the block it is in towards the given pseudo target. */
  static void onLeave(int target) {
    pathCounters.add(lastBlock.get()[0], target);
  }
}
