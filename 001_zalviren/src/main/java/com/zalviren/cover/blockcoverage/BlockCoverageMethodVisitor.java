package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.agent.coverage.CoverageRuntime;
import com.zalviren.cover.instrumentation.BlockMarkers;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.LocalVariablesSorter;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * This {@link com.zalviren.shaded.org.objectweb.asm.MethodVisitor} is responsible for placing block coverage
 * instrumentation into methods at the bytecode (asm) level. It reports method entries, basic block hits, special
 * exits (returns and throws), catch block entries and the results of boolean returns without branching to
 * {@link CoverageRuntime}, and keeps the index of the current block in a local variable.
 */
public final class BlockCoverageMethodVisitor extends OpcodeHookVisitor {
  // Strings, types, and descriptors used during instrumentation and added to the class file. Used
  // to call runtime CoverageRuntime methods from within instrumented methods.
  private static final String runtimeClass =
      Type.getInternalName(CoverageRuntime.class);
  /**
   * (ILjava/lang/Class;)V: block id and instrumented class.
   */
  private static final String basicBlockHitDesc =
      Type.getMethodDescriptor(
          Type.VOID_TYPE, Type.INT_TYPE, Type.getObjectType("java/lang/Class"));
  private static final String methodEntryDesc =
      Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE);
  private static final String specialExitDesc =
      Type.getMethodDescriptor(Type.VOID_TYPE, Type.getObjectType("java/lang/Class"));
  // descriptor of onCatchBlockEntry
  private static final String catchBlockEntryDesc =
      Type.getMethodDescriptor(
          Type.VOID_TYPE, Type.INT_TYPE, Type.INT_TYPE, Type.getObjectType("java/lang/Class"));
  // descriptor of onArtificialBranching
  private static final String artificialBranchDesc =
      Type.getMethodDescriptor(
          Type.VOID_TYPE, Type.BOOLEAN_TYPE, Type.getType(Class.class));
  // booleans we assign to determine whether a corresponding call should be made at each instruction
  private boolean needsBlockHit;
  private boolean needsMethodEntry;
  private boolean needsSpecialExit;
  // type of the instrumented class, passed to the runtime
  private Type ownerType;
  private final BlockRecorder recorder;
  /**
   * Index of the next instrumented instruction in this method. It is both stored into the counter
   * local and used as the block start index.
   */
  private int blockIndex = 0;
  private int counterLocal;
  private Set<Label> catchLabels = new LinkedHashSet<>();
  /**
   * Set when a handler label is visited, and consumed by the next block hit.
   */
  private boolean catchEntryPending = false;
  /**
   * True while emitting the synthetic catch-all handler, whose block gets no onBasicBlockHit call.
   */
  private boolean visitingMaxs = false;
  private boolean skipNextBlock = false;

  /**
   * True after an incompatible frame. No hooks or counter stores are emitted until a compatible
   * frame arrives.
   */
  private boolean pendingFrame = false;
  private Label catchAllStart;
  private Object[] initialFrame;
  private String methodDesc;
  private boolean hasBranch;

  /**
   * Constructs a new coverage MethodVisitor.
   *
   * @param owner the owning class
   * @param methodName the method name
   * @param desc the method descriptor
   * @param access the bytecode method access
   * @param visitor the visitor to delegate to
   * @param blockRecorder the recorder for instrumented blocks
   * @param className the internal name of the instrumented class
   */
  public BlockCoverageMethodVisitor(
      String owner,
      String methodName,
      String desc,
      int access,
      MethodVisitor visitor,
      BlockRecorder blockRecorder,
      String className) {
    super(Opcodes.ASM9, visitor);
    ownerType = Type.getObjectType(className);
    recorder = blockRecorder;
    catchAllStart = new Label();
    recorder.startMethod(methodName, desc);
    Type[] argTypes = Type.getArgumentTypes(desc);
    // static methods have no receiver
    String receiverType = (access & Opcodes.ACC_STATIC) != 0 ? null : owner;
    // +1 for the block counter local, +1 for the receiver unless static
    initialFrame = new Object[argTypes.length + 1 + (receiverType == null ? 0 : 1)];
    int offset = 0;
    if (receiverType != null) {
      offset = 1;
      // the receiver occupies the first slot of the frame
      initialFrame[0] = receiverType;
    }
    // Prepare the initial frame data for args
    for (int argIndex = 0; argIndex < argTypes.length; argIndex++) {
      switch (argTypes[argIndex].getSort()) {
        case Type.BOOLEAN:
        case Type.CHAR:
        case Type.BYTE:
        case Type.SHORT:
        case Type.INT:
          initialFrame[argIndex + offset] = Opcodes.INTEGER;
          break;
        case Type.FLOAT:
          initialFrame[argIndex + offset] = Opcodes.FLOAT;
          break;
        case Type.LONG:
          initialFrame[argIndex + offset] = Opcodes.LONG;
          break;
        case Type.DOUBLE:
          initialFrame[argIndex + offset] = Opcodes.DOUBLE;
          break;
        case Type.ARRAY:
        case Type.OBJECT:
          initialFrame[argIndex + offset] = argTypes[argIndex].getInternalName();
          break;
        default:
      }
    }
    // The counter local takes the last slot. For an instance method (IJLjava/lang/String;)V the
    // frame is [owner, INTEGER, LONG, "java/lang/String", INTEGER].
    initialFrame[argTypes.length + offset] = Opcodes.INTEGER;
    methodDesc = desc;
    hasBranch = false;
  }

  @Override
  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, type);
    // Handler labels are remembered so visitLabel can flag the start of a catch block.
    catchLabels.add(handler);
  }

  @Override
  public final void visitLabel(Label label) {
    super.visitLabel(label);

    // Removal makes each handler trigger once. |= keeps a flag already pending.
    catchEntryPending |= catchLabels.remove(label);
  }

  /**
   * Pushes the block id, the counter value and the class, matching onCatchBlockEntry(int, int,
   * Class).
   */
  private void emitCatchBlockEntry(int blockIndex) {
    pushInt(blockIndex);
    mv.visitVarInsn(Opcodes.ILOAD, counterLocal);
    mv.visitLdcInsn(ownerType);
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        runtimeClass,
        "onCatchBlockEntry",
        catchBlockEntryDesc,
        false);
  }

  // push an int constant using the shortest instruction
  private void pushInt(int value) {
    // ICONST_M1..ICONST_5 are consecutive opcodes: 3 gives ICONST_M1 + 4, which is ICONST_3.
    // BIPUSH covers -128..127, SIPUSH covers -32768..32767, and anything else uses LDC.
    if (value >= -1 && value <= 5) {
      mv.visitInsn(Opcodes.ICONST_M1 + value + 1);
    } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.BIPUSH, value);
    } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.SIPUSH, value);
    } else {
      mv.visitLdcInsn(value);
    }
  }

  /**
   * A receiver still UNINITIALIZED_THIS and one already typed by class name count as the same
   * slot.
   */
  private boolean isCompatible(Object otherType, Object ourType) {
    if (Objects.equals(otherType, ourType)) {
      return true;
    }

    if (otherType == Opcodes.UNINITIALIZED_THIS && ourType instanceof String) {
      return true;
    }

    return ourType == Opcodes.UNINITIALIZED_THIS && otherType instanceof String;
  }

  @Override
  public final void visitFrame(
      int type, int numLocals, Object[] locals, int numStack, Object[] stack) {
    // The frame must have at least as many locals as the initial frame, and each leading slot must
    // match it.
    boolean framesCompatible = numLocals >= initialFrame.length;
    for (int i = 0; framesCompatible && i < initialFrame.length; i++) {
      framesCompatible = isCompatible(locals[i], initialFrame[i]);
    }

    if (framesCompatible) {
      super.visitFrame(type, numLocals, locals, numStack, stack);
      // A compatible frame is a jump target, so the next instruction starts a new block.
      needsBlockHit = true;
      pendingFrame = false;
    } else {
      // Replace an incompatible frame by the initial frame and skip instrumentation until a
      // compatible frame is visited
      super.visitFrame(Opcodes.F_NEW, initialFrame.length, initialFrame, numStack, stack);
      pendingFrame = true;
    }
  }

  @Override
  public final void visitCode() {
    super.visitCode();
    needsBlockHit = true;
    needsMethodEntry = true;
    // The counter holds 0 from method start, so the catch-all handler always reads an int.
    pushInt(0);
    mv.visitVarInsn(Opcodes.ISTORE, counterLocal);
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    // A conditional jump falls through into a new block. After GOTO the next instruction is
    // reached only through a label with a frame, which starts its own block.
    needsBlockHit = opcode != Opcodes.GOTO;
    hasBranch = true;
  }

  @Override
  public final void visitTableSwitchInsn(
      int min, int max, Label defaultLabel, Label... labels) {
    super.visitTableSwitchInsn(min, max, defaultLabel, labels);
    hasBranch = true;
  }

  @Override
  public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    super.visitLookupSwitchInsn(dflt, keys, labels);
    hasBranch = true;
  }

  // starts a catch-all handler range whose handler is emitted in visitMaxs
  public final void addCatchAllRange() {
    Label returnPoint = new Label();
    // Protects everything from here to catchAllStart, which is also the handler. A null type
    // catches every Throwable. Calling our own visitTryCatchBlock also adds catchAllStart to
    // catchLabels.
    visitTryCatchBlock(returnPoint, catchAllStart, catchAllStart, null);
    visitLabel(returnPoint);
  }

  @Override
  protected final void onOpcode(int opcode) {
    if (pendingFrame) {
      return;
    }
    // Emission order: method entry, block hit, catch entry, special exit, then the counter store.
    BlockMarkers.wrapWithBlockMarkers(
        mv,
        () -> {
          if (needsMethodEntry) {
            needsMethodEntry = false;

            // onMethodEntry receives the class index, not a block id.
            pushInt(recorder.getClassIndex());
            mv.visitMethodInsn(
                Opcodes.INVOKESTATIC, runtimeClass, "onMethodEntry", methodEntryDesc, false);
          }
          if (needsBlockHit) {
            needsBlockHit = false;

            // The block starts at the current instruction index, and the recorder returns its
            // global id.
            final int newIndex = recorder.startBlock(blockIndex);
            if (!visitingMaxs) {
              pushInt(newIndex);
              mv.visitLdcInsn(ownerType);
              mv.visitMethodInsn(
                  Opcodes.INVOKESTATIC, runtimeClass, "onBasicBlockHit", basicBlockHitDesc, false);
            }
            if (catchEntryPending) {
              emitCatchBlockEntry(newIndex);
              catchEntryPending = false;
            }
          }
          // Set by visitInsn before a return or throw is passed on.
          if (needsSpecialExit) {
            needsSpecialExit = false;

            mv.visitLdcInsn(ownerType);
            mv.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                runtimeClass,
                "onBasicBlockSpecialExit",
                specialExitDesc,
                false);
          }
          // The instruction following a marker call gets no counter store, so nothing lands
          // between the marker and its NEW.
          if (!skipNextBlock) {
            super.onOpcode(opcode);
            // Stores the value before incrementing, so the counter holds the index of the
            // instruction about to run.
            pushInt(blockIndex++);
            mv.visitVarInsn(Opcodes.ISTORE, counterLocal);
          } else {
            skipNextBlock = false;
          }
        });
  }

  @Override
  public final void visitInsn(int opcode) {
    // A branch-free boolean method still reports its result, so both outcomes are recorded. DUP
    // keeps the value for the return.
    if (opcode == Opcodes.IRETURN
        && !hasBranch
        && Type.getReturnType(methodDesc).equals(Type.BOOLEAN_TYPE)) {

      BlockMarkers.wrapWithBlockMarkers(
          mv,
          () -> {
            super.visitInsn(Opcodes.DUP);

            mv.visitLdcInsn(ownerType);
            mv.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                runtimeClass,
                "onArtificialBranching",
                artificialBranchDesc,
                false);

            pushInt(blockIndex++);
            mv.visitVarInsn(Opcodes.ISTORE, counterLocal);
          });
    }

    switch (opcode) {
      case Opcodes.IRETURN:
      case Opcodes.FRETURN:
      case Opcodes.ARETURN:
      case Opcodes.LRETURN:
      case Opcodes.DRETURN:
      case Opcodes.RETURN:
      case Opcodes.ATHROW:
        // Every return and throw reports a special exit.
        needsSpecialExit = true;
        break;
    }
    super.visitInsn(opcode);
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... args) {
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, args);
    // The next instruction after a call starts a new block.
    needsBlockHit = true;
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String name, String desc, String signature, boolean isInterface) {
    super.visitMethodInsn(opcode, name, desc, signature, isInterface);
    // Marker calls still reach this visitor because the filter sits downstream of it.
    if (NewInstructionMarkerVisitor.isMarkerCall(name, desc, signature)) {
      skipNextBlock = true;
    } else {
      needsBlockHit = true;
    }
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // Set first, so the handler's block is recorded without a hit call.
    visitingMaxs = true;

    // The handler sits after all code, so the catch-all range spans the whole body.
    visitLabel(catchAllStart);
    // The handler frame has the initial locals and only the caught Throwable on the stack.
    visitFrame(
        Opcodes.F_NEW,
        initialFrame.length,
        initialFrame,
        1,
        new Object[] {"java/lang/Throwable"});

    // Reports catch entry with the counter value, then rethrows the same Throwable.
    BlockMarkers.wrapWithBlockMarkers(mv, () -> emitCatchBlockEntry(recorder.startBlock(blockIndex)));
    mv.visitInsn(Opcodes.ATHROW);

    // Adds room for the three values pushed by onCatchBlockEntry.
    super.visitMaxs(maxStack + 3, maxLocals);
  }

  @Override
  public final void visitEnd() {
    // Closes the last block at blockIndex - 1.
    recorder.endMethod(blockIndex);
    super.visitEnd();
  }

  /**
   * Must be called before visitCode, which initialises this slot.
   */
  public final void allocateCounterLocal(LocalVariablesSorter lvs) {
    counterLocal = lvs.newLocal(Type.INT_TYPE);
  }
}
