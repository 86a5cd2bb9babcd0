package com.zalviren.cover.instrumentation.coverage;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     Assigns unique IDs to basic blocks, as well as keeping track of which bytecode instruction ranges in the current
 *     class each method and block consists of.  This information is then passed to the agent (synchronously, and under
 *     the {@link com.zalviren.cover.agent.common.GlobalAgentLockObject#SINGLETON} lock) for storage.
 * </p>
 */
public class BasicBlockLabeller {
    private int nextBasicBlockID;
    private final int classID;

    // We track method metadata here because we need to pass it
    // to the agent as a group once the class is finished.
    private String currentMethodName;
    private String currentMethodDescriptor;
    private int currentStartIndex;
    private List<BytecodeRange> bytecodeRanges;
    private List<BlockCoverageInstrumentationRuntime.MethodInformation> methods;

    public BasicBlockLabeller() {
        // Block IDs continue after the blocks already registered. They line up with the positions
        // extend() assigns only if no other class is registered in between.
        nextBasicBlockID = BlockCoverageInstrumentationRuntime.getFirstUnusedBlockID();
        currentMethodName = null;
        currentMethodDescriptor = null;
        currentStartIndex = -1;
        bytecodeRanges = new ArrayList<>();
        methods = new ArrayList<>();

        // The class ID is the number of classes registered so far. extend() gives this class that
        // same index when it appends.
        classID = BlockCoverageInstrumentationRuntime.getFirstUnusedClassID();
    }

    /**
     * Closes the open block at blockIndex - 1 and opens a new one. For example, blocks starting at
     * 0 and then 5 record the range 0-4.
     */
    public int startBasicBlock(int blockIndex) {
        if (currentStartIndex >= 0) {
            bytecodeRanges.add(new BytecodeRange(currentStartIndex, blockIndex - 1));
        }
        currentStartIndex = blockIndex;
        return nextBasicBlockID++;
    }

    public void startMethod(String methodName, String descriptor) {
        currentMethodName = methodName;
        currentMethodDescriptor = descriptor;
        // -1 means no block is open, so the first startBasicBlock of a method closes nothing.
        currentStartIndex = -1;
    }

    /**
     * endIndex is exclusive, so the last open block ends at endIndex - 1.
     */
    public void endMethod(int endIndex) {
        if (currentStartIndex >= 0) {
            // The catch-all handler's block opens after the last instruction and holds none of its
            // own, so it gets the last one's index: no range is empty.
            bytecodeRanges.add(new BytecodeRange(Math.min(currentStartIndex, endIndex - 1), endIndex - 1));
        }

        methods.add(new BlockCoverageInstrumentationRuntime.MethodInformation(currentMethodName,
                currentMethodDescriptor, bytecodeRanges));
        // From here on the previous list belongs to the MethodInformation just added, so the next
        // method needs a new one.
        bytecodeRanges = new ArrayList<>();
    }

    public void endClass(String className) {
        BlockCoverageInstrumentationRuntime.extend(className, methods);
    }

    public int getClassIdentifier() {
        return classID;
    }
}
