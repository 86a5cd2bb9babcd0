package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.blockcoverage.BlockRegistry.BlockMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that tracks basic blocks in a method and assigns ids to them. ids are simply allocated sequentially, so it
 * makes sense to allocate all the ids for a class in one chunk. As a result, instances of this class should live for
 * the duration of a single class, whose methods they find and record.
 */
public final class BlockRecorder {
  private int nextBlockId;
  private final int classIndex;
  private String methodName = null;
  private String methodDesc = null;
  private int currentBlockStart = -1;
  private List<BlockRange> blockRanges = new ArrayList<>();
  private List<BlockMethod> methods = new ArrayList<>();

  /**
   * Ids continue from the registry's global block count, and the class index is the number of
   * classes already registered, which is the slot registerClass appends to.
   */
  public BlockRecorder() {
    nextBlockId = BlockRegistry.getBlockCount();
    classIndex = BlockRegistry.getClassCount();
  }

  /** Marks this instruction index as the start of a new basic block, assigns it an index, and returns it. */
  public final int startBlock(int index) {
    // A block ends just before the next one starts. Blocks started at 0 and 4 give the range 0-3.
    // A value of -1 means this method has no open block yet.
    if (currentBlockStart >= 0) {
      blockRanges.add(new BlockRange(currentBlockStart, index - 1));
    }
    currentBlockStart = index;
    // Returns the global id and then advances it, so ids within one recorder are consecutive.
    return nextBlockId++;
  }

  public final void startMethod(String methodName, String methodDesc) {
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    // Reset so the first block of this method does not close a range left open by the previous
    // method.
    currentBlockStart = -1;
  }

  public final void endMethod(int lastIndex) {
    // Closes the last open block at lastIndex - 1. A block started at 4 and endMethod(7) give 4-6.
    // The catch-all handler's block opens after the last instruction and holds none of its own,
    // so it gets the last one's index.
    if (currentBlockStart >= 0) {
      blockRanges.add(new BlockRange(Math.min(currentBlockStart, lastIndex - 1), lastIndex - 1));
    }
    methods.add(new BlockMethod(methodName, methodDesc, blockRanges));
    // The old list now belongs to the BlockMethod, so the next method needs a fresh one.
    blockRanges = new ArrayList<>();
  }

  public final void registerClass(String className) {
    BlockRegistry.registerClass(className, methods);
  }

  public final int getClassIndex() {
    return classIndex;
  }
}
