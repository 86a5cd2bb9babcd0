package com.zalviren.cover.agent.coverage;

import com.zalviren.cover.agent.common.GlobalAgentLockObject;

import java.util.BitSet;
import java.util.stream.IntStream;

/**
 * The basic blocks hit by instrumented code, by global block ID, and the classes whose methods
 * ran, by class ID. The IDs are handed out by the instrumentation, which announces each new class
 * with {@link #extendRuntimeBitsets}. All state is guarded by {@link GlobalAgentLockObject}.
 */
public final class BlockCoverageRuntime {
  private static BitSet hitBlocks = new BitSet();
  private static BitSet enteredClasses = new BitSet();

  private BlockCoverageRuntime() {}

  /**
   * Announces the blocks {@code [firstBlock, endBlock)} of a newly instrumented class.
   *
   * @param firstBlock The first block ID of the class.
   * @param endBlock One past the last block ID of the class.
   * @param classId The ID of the class.
   */
  public static void extendRuntimeBitsets(int firstBlock, int endBlock, int classId) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      hitBlocks.clear(firstBlock, endBlock);
      enteredClasses.clear(classId);
    }
  }

  static void onBlockHit(int block) {
    hitBlocks.set(block);
  }

  static void onClassEntry(int classId) {
    enteredClasses.set(classId);
  }

  /** @return The IDs of the classes entered since the class information was last cleared. */
  public static IntStream streamClassCoverageInformation() {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      return ((BitSet) enteredClasses.clone()).stream();
    }
  }

  /**
   * @return The blocks hit among {@code [startBlock, endBlock)}, as bits counted from startBlock.
   */
  public static BitSet getBlockCoverageRange(int startBlock, int endBlock) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      return hitBlocks.get(startBlock, endBlock);
    }
  }

  /** Forgets the hits of the blocks {@code [startBlock, endBlock)}. */
  public static void resetBlockCoverageRange(int startBlock, int endBlock) {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      hitBlocks.clear(startBlock, endBlock);
    }
  }

  /** Forgets which classes were entered. */
  public static void clearClassCoverageInformation() {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      enteredClasses.clear();
    }
  }

  /** Forgets all recorded coverage, blocks, classes and edges, before a new run. */
  public static void reset() {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      hitBlocks.clear();
      enteredClasses.clear();
    }
    EdgeCoverageRuntime.reset();
  }

  /** Drops all recorded state, so that block and class IDs can start again at 0. */
  public static void resetRuntimeForTesting() {
    synchronized (GlobalAgentLockObject.SINGLETON) {
      hitBlocks = new BitSet();
      enteredClasses = new BitSet();
    }
    EdgeCoverageRuntime.reset();
  }
}
