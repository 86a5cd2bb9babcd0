package com.zalviren.cover.instrumentation.common;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Methods from this class can be used as labels of instrumentation-specific blocks of code.
 *
 * <p>This class prevents accidental merging of the instrumentation logic with user code.
 *
 * <p>This class is only useful together with an {@link InstrumentationCleanupStep}.
 */
public class InstrumentationLabel {
  /**
   * Internal, slash-separated name, the form ASM reports as a call owner. The cleanup and skip
   * adapters compare against it, so it must match this class's real package and name.
   */
  public static String INSTRUMENTATION_LABEL_CLASS =
      "com/zalviren/cover/instrumentation/common/InstrumentationLabel";
  /**
   * The marker method names; the create methods emit these and the cleanup matches them, so
   * renaming beginBlock or endBlock needs a matching change here.
   */
  public static String INSTRUMENTATION_BLOCK_START = "beginBlock";
  public static String INSTRUMENTATION_BLOCK_END = "endBlock";

  /**
   * Marks start of an instrumentation block of code. Stack and retured valus are not modified
   *
   * <p>
   * This label marks an instrumentation-specific section of code.
   * This ensures that the instrumentation logic is never merged with
   * the user code.
   * A instrumentation cleanup step has to remove this label
   * before the class is executed.
   * </p>
   *
   * <p>This call is a label and should never be actually executed.</p>
   */
  public static void beginBlock() {
    // Throwing makes a missed cleanup fail at the first executed marker instead of running
    // silently.
    throw new RuntimeException(
        "InstrumentationLabel.beginBlock() should have been removed before execution. Use an InstrumentationLabelCleanup pass.");
  }

  /**
   * Emits a label for an instrumentation block of code. Stack and return values are not modifed.
   *
   * <p>The labels of a block marked in this way should be removed by an InstrumentationCleanup.
   *
   * @param mv The method, into which the label should be added.
   */
  public static void createBeginBlock(MethodVisitor mv) {
    // A static call with descriptor ()V pops and pushes nothing, so the marker leaves the operand
    // stack depth unchanged wherever it is inserted.
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        INSTRUMENTATION_LABEL_CLASS,
        INSTRUMENTATION_BLOCK_START,
        "()V",
        false);
  }

  /**
   * Marks end of an instrumentation block of code. Stack and retured valus are not modified
   *
   * <p>
   * This label marks an instrumentation-specific section of code.
   * This ensures that the instrumentation logic is never merged with
   * the user code.
   * A instrumentation cleanup step has to remove this label
   * before the class is executed.
   * </p>
   *
   * <p>This call is a label and should never be actually executed.</p>
   */
  public static void endBlock() {
    throw new RuntimeException(
        "InstrumentationLabel.endBlock() should have been removed before execution. Use an InstrumentationLabelCleanup pass.");
  }

  /**
   * Emits a label for an instrumentation block of code. Stack and return values are not modifed.
   *
   * <p>The labels of a block marked in this way should be removed by an InstrumentationCleanup.
   *
   * @param mv The method, into which the label should be added.
   */
  public static void createEndBlock(MethodVisitor mv) {
    mv.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        INSTRUMENTATION_LABEL_CLASS,
        INSTRUMENTATION_BLOCK_END,
        "()V",
        false);
  }

  /**
   * Marks start and end of a block of code with an instrumentation label.
   *
   * <p>The code executed inside the block can perform arbitrary stack modifications.
   *
   * @param mv Method into which the instucions should be emitted
   * @param emitInstrumentationCode Code that should be executed as the instrumentation
   */
  public static void createInstrumentationBlock(MethodVisitor mv, Runnable emitInstrumentationCode) {
    // Order matters: SkipDiffblueInstrumentationAdapter enters a section at the begin call and
    // leaves it after the end call. Blocks do not nest there, so the first end call closes the
    // section.
    createBeginBlock(mv);
    emitInstrumentationCode.run();
    createEndBlock(mv);
  }
}
