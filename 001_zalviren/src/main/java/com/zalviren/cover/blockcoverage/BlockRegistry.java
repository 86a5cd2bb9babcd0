package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.agent.common.GlobalAgentLockObject;
import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.commons.reflect.MemberKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of block coverage instrumentation locations from transformed classes.
 *
 * <p>The block indices come from all classes in the system and therefore are assigned globally.
 */
@Deprecated
public class BlockRegistry {
  // all instrumented blocks by block ID
  private static ArrayList<MemberKey> blockMethods = new ArrayList<>();
  // position of respective block by block ID
  private static ArrayList<BlockRange> blockRanges = new ArrayList<>();
  // maximum end bytecode index of each method
  private static Map<MemberKey, Integer> methodMaxBytecode = new LinkedHashMap<>();

  // first block ID of each registered class
  private static ArrayList<Integer> classStarts = new ArrayList<>();

  public static int getBlockCount() {
    return blockMethods.size();
  }

  public static int getClassCount() {
    return classStarts.size();
  }

  /**
   * Appends the blocks in the order the methods and ranges are given, which must match the order
   * their ids were allocated, because a block's id is its position in blockMethods and
   * blockRanges.
   */
  public static void registerClass(
      final String className, List<BlockMethod> methods) {
    // All static lists and maps are changed only while holding the global agent lock.
    synchronized (GlobalAgentLockObject.SINGLETON) {
      // register blocks in order of allocation
      final int numOldBlocks = blockMethods.size();
      // One range per block id in both lists.
      assert numOldBlocks == blockRanges.size() : "block length inconsistent";
      // For example, 10 existing blocks plus methods with 3 and 2 ranges give numBlocks 15.
      final int numBlocks = numOldBlocks + methods.stream().mapToInt(m -> m.ranges.size()).sum();

      // Convert the class name from JVM name to dotted name here.
      String dottedClassName = className.replace('/', '.');

      // initialize new block region
      BlockCoverageRuntime.extendRuntimeBitsets(numOldBlocks, numBlocks, classStarts.size());
      // The runtime bitsets were grown for ids numOldBlocks..numBlocks-1 with the old class count.
      // Appending afterwards makes this class's index equal that count.
      classStarts.add(numOldBlocks);

      blockMethods.ensureCapacity(numBlocks);
      blockRanges.ensureCapacity(numBlocks);
      for (BlockMethod m : methods) {
        MemberKey coverageKey = new MemberKey(dottedClassName, m.className, m.methodName);
        // One entry per range, so the index in blockMethods stays equal to the block id.
        for (int i = 0; i < m.ranges.size(); ++i) {
          blockMethods.add(coverageKey);
        }
        blockRanges.addAll(m.ranges);
        // A method with no ranges records 0.
        int maxEndBytecode = m.ranges.stream().mapToInt(BlockRange::getEnd).max().orElse(0);
        methodMaxBytecode.put(coverageKey, maxEndBytecode);
      }
    }
  }

  // convert descriptive information about a method into a {@link BasicBlock}
  private static BasicBlock toBasicBlock(Map.Entry<MemberKey, ? extends Collection<BlockRange>> e) {
    // endIndex is the highest block end recorded for the method.
    return new BasicBlock(methodMaxBytecode.get(e.getKey()), e.getValue());
  }

  // factory method for a new list
  private static <T> List<T> newList() {
    return new ArrayList<>();
  }

  /**
   * Description of a method
   */
  public static final class BlockMethod {
    /**
     * As filled by BlockRecorder, className holds the method name and methodName the method
     * descriptor.
     */
    public final String className;
    public final String methodName;
    public final List<BlockRange> ranges;

    /**
     * Constructs a new BlockMethod.
     */
    public BlockMethod(
        final String className, final String methodName, final List<BlockRange> ranges) {
      this.className = className;
      this.methodName = methodName;
      // The list is stored as given. BlockRecorder hands over its list and starts a new one.
      this.ranges = ranges;
    }
  }
}
