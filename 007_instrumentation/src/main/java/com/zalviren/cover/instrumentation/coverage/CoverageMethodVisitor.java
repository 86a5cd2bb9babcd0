package com.zalviren.cover.instrumentation.coverage;

import com.zalviren.cover.instrumentation.common.InstrumentationLabel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.LocalVariablesSorter;

/** Instrument a method to report coverage information to {@code CoverageRuntime} at runtime. */
public class CoverageMethodVisitor extends MethodGenericInsnAdapter {
  /**
   * Internal name of the runtime class that receives every coverage hook call emitted below.
   */
  private static final String HOOK_CLASS = "com/zalviren/cover/agent/coverage/CoverageRuntime";
  private static final String HOOK_BASIC_BLOCK_ENTRY_NAME = "onBasicBlockHit";
  private static final String HOOK_BASIC_BLOCK_ENTRY_TYPE =
      Type.getMethodDescriptor(
          Type.VOID_TYPE, Type.INT_TYPE, Type.getObjectType("java/lang/Class"));
  private static final String HOOK_METHOD_ENTRY_NAME = "onMethodEntry";
  private static final String HOOK_METHOD_ENTRY_TYPE =
      Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE);
  private static final String HOOK_BASIC_BLOCK_SPECIAL_EXIT_NAME = "onBasicBlockSpecialExit";
  private static final String HOOK_BASIC_BLOCK_SPECIAL_EXIT_TYPE =
      Type.getMethodDescriptor(Type.VOID_TYPE, Type.getObjectType("java/lang/Class"));
  private static final String HOOK_CATCH_BLOCK_ENTRY_NAME = "onCatchBlockEntry";
  private static final String HOOK_CATCH_BLOCK_ENTRY_TYPE =
      Type.getMethodDescriptor(
          Type.VOID_TYPE, Type.INT_TYPE, Type.INT_TYPE, Type.getObjectType("java/lang/Class"));

  private boolean wantInstrumentation;
  private boolean wantMethodEntryInstrumentation;
  private boolean wantSpecialExit;
  private Type classType;
  private String className;
  private final BasicBlockLabeller basicBlockLabeller;
  private int currentIndex = 0;
  private int exceptionTrackingLocalVariable;
  private Set<Label> catchLabels = new HashSet<>();
  private boolean atStartOfCatchBlock = false;
  private boolean atEndOfCode = false;
  private boolean skipInstructionInstrumentation = false;
  private boolean inUnreachableBlock = false;
  private Label endOfCodeLabel;
  private Object[] topLevelLocalVariables;

  /**
   * The constructor for {@link CoverageMethodVisitor}.
   *
   * @param className The internal name of the class being visited.
   * @param name The name of the method being visited.
   * @param desc The method descriptor.
   * @param methodVisitor The {@link MethodVisitor} that will be used to write the resulting byte
   *     code.
   * @param basicBlockLabeller The labeller that assigns basic block indexes to the method.
   * @param access Access flags for the method being visited.
   */
  public CoverageMethodVisitor(
      String className,
      String name,
      String desc,
      MethodVisitor methodVisitor,
      BasicBlockLabeller basicBlockLabeller,
      int access) {

    super(Opcodes.ASM7, methodVisitor);

    classType = Type.getObjectType(className);
    this.className = classType.getClassName();
    this.basicBlockLabeller = basicBlockLabeller;

    endOfCodeLabel = new Label();

    basicBlockLabeller.startMethod(name, desc);

    // Precompute the expected local types used for computing stack map frame mappings.
    Type[] args = Type.getArgumentTypes(desc);
    String thisType = (access & Opcodes.ACC_STATIC) != 0 ? null : className;
    // One entry per argument (long and double also take one entry in ASM frames), plus one for
    // "this" on instance methods and one for the tracking variable. For example, an instance
    // method (IJ)V gives [className, INTEGER, LONG, INTEGER].
    topLevelLocalVariables = new Object[1 + args.length + (thisType == null ? 0 : 1)];
    int variable = 0;
    if (thisType != null) {
      topLevelLocalVariables[variable++] = thisType;
    }
    for (int index = 0; index < args.length; ++index, ++variable) {
      switch (args[index].getSort()) {
        case Type.VOID:
          break;
        case Type.BOOLEAN:
        case Type.CHAR:
        case Type.BYTE:
        case Type.SHORT:
        case Type.INT:
          topLevelLocalVariables[variable] = Opcodes.INTEGER;
          break;
        case Type.FLOAT:
          topLevelLocalVariables[variable] = Opcodes.FLOAT;
          break;
        case Type.LONG:
          topLevelLocalVariables[variable] = Opcodes.LONG;
          break;
        case Type.DOUBLE:
          topLevelLocalVariables[variable] = Opcodes.DOUBLE;
          break;
        case Type.ARRAY:
        case Type.OBJECT:
          topLevelLocalVariables[variable] = args[index].getInternalName();
          break;
        case Type.METHOD:
        default:
          break; // Not reachable.
      }
    }
    // The tracking variable is always the last entry, so visitFrame and the catch-all frame both
    // expect it directly after the arguments.
    topLevelLocalVariables[variable] = Opcodes.INTEGER; // Exception tracking variable.
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, type);
    catchLabels.add(handler);
  }

  @Override
  public void visitLabel(Label label) {
    super.visitLabel(label);
    // The flag is OR-ed in so that it stays set until insertInstrumentation consumes it. Removing
    // the label means each handler triggers only once.
    atStartOfCatchBlock |= catchLabels.remove(label);
  }

  private void instrumentCatchBlockEntry(int basicBlockIndex) {
    visitIntConstant(basicBlockIndex);
    mv.visitVarInsn(Opcodes.ILOAD, exceptionTrackingLocalVariable);
    mv.visitLdcInsn(classType);
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        HOOK_CLASS,
        HOOK_CATCH_BLOCK_ENTRY_NAME,
        HOOK_CATCH_BLOCK_ENTRY_TYPE,
        false);
  }

  private void insertInstrumentation() {
    // A block index is taken even at the end of the code, so the labeller's numbering always
    // advances.
    int basicBlockIndex = basicBlockLabeller.startBasicBlock(currentIndex);
    // No basic block hit is reported for the catch-all handler added in visitMaxs.
    if (!atEndOfCode) {
      visitIntConstant(basicBlockIndex);
      mv.visitLdcInsn(classType);
      mv.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          HOOK_CLASS,
          HOOK_BASIC_BLOCK_ENTRY_NAME,
          HOOK_BASIC_BLOCK_ENTRY_TYPE,
          false);
    }
    if (atStartOfCatchBlock) {
      instrumentCatchBlockEntry(basicBlockIndex);
      atStartOfCatchBlock = false;
    }
  }

  /**
   * Creates and visits an integer push instruction using the smallest viable instruction given a
   * concrete integer constant.
   *
   * @param value The constant integer value to add to the current method.
   */
  private void visitIntConstant(int value) {
    // ICONST_M1 to ICONST_5 are consecutive opcodes, so ICONST_0 + value is correct for every
    // value in -1..5. For example, -1 gives ICONST_M1.
    if (-1 <= value && value <= 5) {
      mv.visitInsn(Opcodes.ICONST_0 + value);
    } else if (Byte.MIN_VALUE <= value && value <= Byte.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.BIPUSH, value);
    } else if (Short.MIN_VALUE <= value && value <= Short.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.SIPUSH, value);
    } else {
      mv.visitLdcInsn(value);
    }
  }

  private boolean isTypeCompatible(Object actualType, Object expectedType) {
    if (Objects.equals(actualType, expectedType)) {
      return true;
    }
    // In a constructor, before the super call, the "this" slot is UNINITIALIZED_THIS while the
    // expected entry is the class name. The two count as matching in either direction.
    if (actualType == Opcodes.UNINITIALIZED_THIS && expectedType instanceof String) {
      return true;
    }
    if (expectedType == Opcodes.UNINITIALIZED_THIS && actualType instanceof String) {
      return true;
    }
    return false;
  }

  private boolean localsPrefix(
      Object[] actualLocals, int numActualLocals, Object[] expectedLocals, int numExpectedLocals) {
    // A frame with fewer locals than the method's arguments and tracking variable can never match.
    if (numActualLocals < numExpectedLocals) {
      return false;
    }
    for (int index = 0; index < numExpectedLocals; ++index) {
      if (!isTypeCompatible(actualLocals[index], expectedLocals[index])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void visitFrame(
      int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    // Only frames whose locals begin with the expected top-level locals are reported as reachable
    // blocks. Matching frames are passed on unchanged.
    if (localsPrefix(local, numLocal,
                topLevelLocalVariables, topLevelLocalVariables.length)) {
      super.visitFrame(type, numLocal, local, numStack, stack);
      wantInstrumentation = true;
      inUnreachableBlock = false;
    } else {
      // Locals not starting with [this?, *args, tracking variable]: treat the block as
      // unreachable and emit a full frame holding just those locals.
      super.visitFrame(Opcodes.F_NEW,
              topLevelLocalVariables.length, topLevelLocalVariables, numStack, stack);
      inUnreachableBlock = true;
    }
  }

  @Override
  public void visitCode() {
    super.visitCode();
    wantInstrumentation = true;
    wantMethodEntryInstrumentation = true;
    // The tracking variable is set to 0 before any instruction runs, so it always holds an int
    // wherever the catch-all frame declares it INTEGER. setVariableProvider must be called before
    // this; otherwise the slot is still 0.
    visitIntConstant(0);
    mv.visitVarInsn(Opcodes.ISTORE, exceptionTrackingLocalVariable);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    // A conditional jump's fall-through starts a new block. Code after a GOTO is reached only
    // through a jump target, and that target's frame sets the flag in visitFrame.
    wantInstrumentation = opcode != Opcodes.GOTO;
  }

  public void onMethodEnter() {
    // Register a catch-all handler covering the whole method body.
    Label startLabel = new Label();
    // The null type catches every throwable. The handler is endOfCodeLabel, which visitMaxs places
    // after all other code.
    visitTryCatchBlock(startLabel, endOfCodeLabel, endOfCodeLabel, null);
    visitLabel(startLabel);
  }

  @Override
  protected void visitGenericInsn(int opcode) {
    // This return also skips the index store, so instructions in such blocks get no index.
    if (inUnreachableBlock) {
      return; // No instrumentation in blocks found unreachable by visitFrame.
    }
    InstrumentationLabel.createInstrumentationBlock(
        mv,
        () -> {
          // Insert any queued up instrumentation. Each flag is cleared before its
          // instrumentation is emitted.
          if (wantMethodEntryInstrumentation) {
            wantMethodEntryInstrumentation = false;
            // The method entry hook receives the class identifier, not a block index.
            visitIntConstant(basicBlockLabeller.getClassIdentifier());
            mv.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                HOOK_CLASS,
                HOOK_METHOD_ENTRY_NAME,
                HOOK_METHOD_ENTRY_TYPE,
                false);
          }
          if (wantInstrumentation) {
            wantInstrumentation = false;
            insertInstrumentation();
          }
          if (wantSpecialExit) {
            wantSpecialExit = false;
            mv.visitLdcInsn(classType);
            mv.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                HOOK_CLASS,
                HOOK_BASIC_BLOCK_SPECIAL_EXIT_NAME,
                HOOK_BASIC_BLOCK_SPECIAL_EXIT_TYPE,
                false);
          }
          // Record the index of the current instruction in the exception tracking variable,
          // unless the instruction follows the NEW marker call.
          if (!skipInstructionInstrumentation) {
            // The base call runs before the instruction is forwarded, so the store happens before
            // the instruction executes. If the instruction throws, the variable holds its own
            // index.
            super.visitGenericInsn(opcode);

            // Indexes start at 0. An instruction skipped after the marker consumes no index.
            visitIntConstant(currentIndex++);

            mv.visitVarInsn(Opcodes.ISTORE, exceptionTrackingLocalVariable);
          } else {
            // Nothing is inserted before the NEW, because a frame's uninitialized type must refer
            // to the label placed directly on that NEW.
            skipInstructionInstrumentation = false;
          }
        });
  }

  @Override
  public void visitInsn(int opcode) {
    // Return and throw instructions leave the basic block: report the exit before them.
    switch (opcode) {
      case Opcodes.IRETURN:
      case Opcodes.LRETURN:
      case Opcodes.FRETURN:
      case Opcodes.DRETURN:
      case Opcodes.ARETURN:
      case Opcodes.RETURN:
      case Opcodes.ATHROW:
        // The flag is set before super.visitInsn reaches visitGenericInsn, so the exit hook is
        // emitted before the return or throw.
        wantSpecialExit = true;
        break;
      default:
        break;
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
    // The instruction after a dynamic call is reported as a new block.
    wantInstrumentation = true;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                              boolean isInterface) {
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    // The marker call itself still gets an index. Only the NEW that follows it is left untouched.
    if (FrameLabellingMethodVisitor.isFrameBeginningWithNewInstructionMarker(owner, name, descriptor)) {
      // The marker call is placed before a NEW instruction; the instruction after it
      // gets no index tracking.
      skipInstructionInstrumentation = true;
    } else {
      wantInstrumentation = true;
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Add the catch-all handler registered in onMethodEnter: it reports the catch block
    // entry and rethrows the exception.
    atEndOfCode = true;
    // visitLabel also marks this as a catch block start, because onMethodEnter registered this
    // label as a handler.
    visitLabel(endOfCodeLabel);
    // The handler's frame holds only the top-level locals and the thrown exception.
    visitFrame(Opcodes.F_NEW,
            topLevelLocalVariables.length, topLevelLocalVariables, 1,
            new Object[] {"java/lang/Throwable"});
    InstrumentationLabel.createInstrumentationBlock(
        mv, this::insertInstrumentation);
    mv.visitInsn(Opcodes.ATHROW);

    // Increase the number of stack operands available - we'll need 3 extra slots
    // for the instrumentation calls.
    super.visitMaxs(maxStack + 3, maxLocals);
  }

  @Override
  public void visitEnd() {
    // currentIndex is now the number of indexed instructions in the method.
    basicBlockLabeller.endMethod(currentIndex);
    super.visitEnd();
  }

  /**
   * Set the LocalVariablesSorter class to request variable storage from.
   *
   * @param variableProvider The variable provider to set.
   */
  public void setVariableProvider(LocalVariablesSorter variableProvider) {
    // Allocate a local variable slot for tracking the index of the last executed instruction.
    exceptionTrackingLocalVariable = variableProvider.newLocal(Type.INT_TYPE);
  }
}
