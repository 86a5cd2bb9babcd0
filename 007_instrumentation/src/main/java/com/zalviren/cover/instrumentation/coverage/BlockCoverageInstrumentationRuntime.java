package com.zalviren.cover.instrumentation.coverage;

import com.zalviren.cover.agent.common.GlobalAgentLockObject;
import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class provides utility methods for maintaining bookkeeping information in conjunction with the coverage
 * instrumentation.  This includes numbering basic blocks and classes; keeping track of which basic block is in which
 * class and method; as well as mapping basic blocks back to byte code ranges.
 */
public class BlockCoverageInstrumentationRuntime {

    /* The following data structures are protected by the {@link GlobalAgentLockObject#SINGLETON} lock.
     * Several of these values have to be changed in one go whenever a class gets instrumented, and those
     * "atomic" blocks need to be synchronized with respect to any agent calls, so they are all protected by the
     * same lock.
     */
    /**
     * blockToMethod.get(b) gives AgentMethodIdentifier denoting the method containing basic block with ID b.
     */
    private static ArrayList<AgentMethodIdentifier> blockToMethod = new ArrayList<>();
    /**
     * blockToByteRange.get(b) gives the BytecodeRange denoting which bytecode indices make up basic block with ID b.
     */
    private static ArrayList<BytecodeRange> blockToByteRange = new ArrayList<>();
    /**
     * methodLastIndex.get(method) gives the largest bytecode range index among the basic blocks making up method.
     */
    private static Map<AgentMethodIdentifier, Integer> methodLastIndex = new HashMap<>();
    /**
     * classToFirstBasicBlock.get(c) gives the least basic block ID corresponding to a class with identifier c.
     */
    private static ArrayList<Integer> classToFirstBasicBlock = new ArrayList<>();

    /**
     * A tracing writer to keep a log of what is happening behind the scenes.
     * Currently, the log comprises information on assigning class and block IDs, but this can be extended as needed.
     */
    private static PrintWriter logWriter;

    /**
     * Allows tracing into the instrumentation agent's logic for debugging.
     * @param output a file handle to write the log to.
     * @throws FileNotFoundException if the handle denotes a file that cannot be written to.
     */
    public static void setLogFile(File output) throws FileNotFoundException {
        logWriter = new PrintWriter(output);
    }

    /**
     * @return an integer greater than any block ID that has been assigned so far
     */
    public static int getFirstUnusedBlockID() {
        // Block IDs are dense from 0, so the list size is the next free ID.
        return blockToMethod.size();
    }

    /**
     * @return an integer greater than any class ID that has been assigned so far
     */
    public static int getFirstUnusedClassID() {
        // Class IDs are dense from 0 as well.
        return classToFirstBasicBlock.size();
    }

    /**
     * Updates the block-keeping data structures to keep track of a newly instrumented class; as well as signalling to
     * the runtime that the given class is about to get bytecodes corresponding to new basic blocks inserted into it.
     *
     * @param className The name the class that was just instrumented.
     * @param methods The list of the given class's methods and their bytecode ranges which this procedure uses to add to
     *                the respective mappings. The order in which ranges appear impacts the block indices.
     */
    public static void extend(String className, List<MethodInformation> methods) {
        synchronized(GlobalAgentLockObject.SINGLETON) {
            final int firstUnusedBlock = blockToMethod.size();
            // This should be true since blockToMethod and blockToByteRange are always extended simultaneously.
            assert firstUnusedBlock == blockToByteRange.size();
            // One past the last block this class will use. With 10 blocks registered and methods
            // of 3 and 2 ranges, the class gets blocks 10..14 and this is 15.
            int nextBasicBlockID =
                    blockToMethod.size() + methods.stream().mapToInt(info -> info.ranges.size()).sum();
            String dottedName = className.replace('/', '.');
            if (logWriter != null) {
                // Both IDs are read before any list is appended, so they are this class's own
                // class ID and first block ID.
                logWriter.printf("Adding basic block information for class %s (class id %d, first block id %d)\n", dottedName,
                        getFirstUnusedClassID(), getFirstUnusedBlockID());
            }

            // The runtime bitsets are sized for the new blocks and class before the lists grow.
            // Everything happens under the lock agent calls also take, so no call sees the state
            // half updated.
            BlockCoverageRuntime.extendRuntimeBitsets(firstUnusedBlock, nextBasicBlockID, classToFirstBasicBlock.size());
            // The class ID is this list index. It equals getFirstUnusedClassID() as read before
            // the add.
            classToFirstBasicBlock.add(firstUnusedBlock);
            blockToMethod.ensureCapacity(nextBasicBlockID);
            blockToByteRange.ensureCapacity(nextBasicBlockID);

            // Method order and range order fix the block IDs: the k-th range overall becomes block
            // firstUnusedBlock + k.
            for (MethodInformation info : methods) {
                AgentMethodIdentifier id =
                        new AgentMethodIdentifier(dottedName, info.methodName, info.methodDescriptor);
                // One entry per range keeps blockToMethod index-aligned with blockToByteRange.
                for (int i = 0; i < info.ranges.size(); i++) {
                    blockToMethod.add(id);
                }
                blockToByteRange.addAll(info.ranges);
                // This is the largest range end in the method. A method with no ranges records 0.
                int lastBlockIndex = info.ranges.stream().mapToInt(BytecodeRange::getEnd).max().orElse(0);
                methodLastIndex.put(id, lastBlockIndex);
                if (logWriter != null) {
                    logWriter.printf("Adding basic block information for %s, last block %d:\n  %s\n", id, lastBlockIndex, info.ranges);
                }
            }
            // So that log messages don't get lost in buffers.
            if (logWriter != null) {
                logWriter.flush();
            }
        }
    }

    /**
     * Collects coverage information that was measured by the agent for the currently loaded classes.
     *
     * @return information that can be used to determine whether a given piece of bytecode got exercised.
     */
    public static CoverageInformation getCoverageInstrumentation() {
        synchronized(GlobalAgentLockObject.SINGLETON) {
            /* The main task in this procedure is to map the agent's coverage information onto the block and bytecode
             * range data structures that we have laid out in this class.
             * We do this by iterating through all classes the agent reports, looking up the coverage bitset for the
             * range of block identifiers belonging to each class.
             * We start by creating a map from AgentMethodIdentifier to a list of those ranges that were covered, for
             * each method in the class.
             */
            Map<AgentMethodIdentifier, List<BytecodeRange>> coverage = new HashMap<>();
            BlockCoverageRuntime.streamClassCoverageInformation().forEach(classId -> {
                // Blocks for this class are [startBlock, endBlock). The newest class has no
                // successor, so it ends at the first unused block ID.
                int startBlock = classToFirstBasicBlock.get(classId);
                int endBlock = classId + 1 < classToFirstBasicBlock.size() ? classToFirstBasicBlock.get(classId + 1) : getFirstUnusedBlockID();
                // Set of basic blocks within each class that have been hit.
                BitSet coveredClassBlocks = BlockCoverageRuntime.getBlockCoverageRange(startBlock, endBlock);
                // Clear the recorded coverage for this class's blocks.
                BlockCoverageRuntime.resetBlockCoverageRange(startBlock, endBlock);
                // Now iterate through covered blocks
                coveredClassBlocks.stream().forEach(block -> {
                    // Bit positions are relative to the class's first block, so they are shifted
                    // back to global block IDs here.
                    final int blockId = startBlock + block;
                    coverage.computeIfAbsent(blockToMethod.get(blockId), i -> new ArrayList<>())
                            .add(blockToByteRange.get(blockId));
                });
            });
            // Each call reads, resets and forgets the recorded coverage, so it reports only hits
            // since the previous call.
            BlockCoverageRuntime.clearClassCoverageInformation();
            // Only methods with at least one covered block appear in the result.
            return new MapBackedCoverageInformation(coverage.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            e -> new CoveredBytecodeRanges(methodLastIndex.get(e.getKey()), e.getValue()))));
        }
    }

    /**
     * Replaces all bookkeeping, so class and block IDs start again at 0.
     */
    public static void resetForTesting() {
        BlockCoverageRuntime.resetRuntimeForTesting();
        blockToMethod = new ArrayList<>();
        blockToByteRange = new ArrayList<>();
        methodLastIndex = new HashMap<>();
        classToFirstBasicBlock = new ArrayList<>();
    }

    public static AgentMethodIdentifier getMethodIdentifierForBlock(int blockId) {
        return blockToMethod.get(blockId);
    }

    public static BytecodeRange getBytecodeRangeForBlock(int blockId) {
        return blockToByteRange.get(blockId);
    }

    public static Integer getLastIndexForMethod(AgentMethodIdentifier identifier) {
        return methodLastIndex.get(identifier);
    }

    public static Integer getFirstBasicBlockForClass(int classId) {
        return classToFirstBasicBlock.get(classId);
    }

    /**
     * Collects the metadata we need to track about a specific method.
     */
    public static class MethodInformation {
        /**
         * The ranges list is stored as passed, in block order. It must not be changed afterwards,
         * because extend() reads its size and contents.
         */
        public final String methodName;
        public final String methodDescriptor;
        public final List<BytecodeRange> ranges;

        public MethodInformation(String methodName, String methodDescriptor, List<BytecodeRange> ranges) {
            this.methodName = methodName;
            this.methodDescriptor = methodDescriptor;
            this.ranges = ranges;
        }
    }
}
