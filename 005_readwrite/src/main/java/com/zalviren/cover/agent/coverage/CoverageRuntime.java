package com.zalviren.cover.agent.coverage;

import com.zalviren.cover.agent.common.GlobalAgentLockObject;

/**
 * The hooks that the coverage instrumentation inserts into user code. They feed the block
 * coverage ({@link BlockCoverageRuntime}) and the edge coverage ({@link EdgeCoverageRuntime}).
 */
@SuppressWarnings("unused") // called from instrumented code
public final class CoverageRuntime {
  private CoverageRuntime() {}

  /** The classes whose blocks are recorded; null while every class is. */
  private static volatile RecordingFilter recordingFilter;

  /** Loads this class, so that the hooks exist before any class is instrumented to call them. */
  public static void ensureLoaded() {}

  /**
   * Records from now on only the blocks of the classes the filter matches, or of every class for
   * null.
   *
   * @return the filter in force before, to be set again when the recording ends
   */
  static RecordingFilter setRecordingFilter(RecordingFilter filter) {
    RecordingFilter previous = recordingFilter;
    recordingFilter = filter;
    return previous;
  }

  /**
   * A method of an instrumented class is entered.
   *
   * @param classId The ID of the class.
   */
  public static void onMethodEntry(int classId) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      BlockCoverageRuntime.onClassEntry(classId);
    }
  }

  /**
   * A basic block is entered.
   *
   * @param blockId The global ID of the block.
   * @param clazz The class that holds the block.
   */
  public static void onBasicBlockHit(int blockId, Class<?> clazz) {
    RecordingFilter filter = recordingFilter;
    if (filter != null && !filter.matches(clazz)) {
      return;
    }
    synchronized (GlobalAgentLockObject.SINGLETON) {
      BlockCoverageRuntime.onBlockHit(blockId);
      EdgeCoverageRuntime.onBlock(blockId);
    }
  }

  /**
   * The current block leaves its method by a return or a throw.
   *
   * @param clazz The class that holds the block.
   */
  public static void onBasicBlockSpecialExit(Class<?> clazz) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      EdgeCoverageRuntime.onLeave(EdgeCoverageRuntime.EXIT);
    }
  }

  /**
   * A catch block is entered.
   *
   * @param blockId The global ID of the handler's block.
   * @param instructionIndex The index, within the method, of the instruction that threw.
   * @param clazz The class that holds the block.
   */
  public static void onCatchBlockEntry(int blockId, int instructionIndex, Class<?> clazz) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      EdgeCoverageRuntime.onCatch(blockId, instructionIndex);
    }
  }

  /**
   * A boolean method without branches returns, so that both outcomes count as separate paths.
   *
   * @param value The returned value.
   * @param clazz The class that holds the method.
   */
  public static void onArtificialBranching(boolean value, Class<?> clazz) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      EdgeCoverageRuntime.onLeave(value ? EdgeCoverageRuntime.TRUE : EdgeCoverageRuntime.FALSE);
    }
  }
}
