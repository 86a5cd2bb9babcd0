/*
 * Holds back each method-call instruction until the next visit event, so that a call can be pulled
 * out of the instruction stream and written later, after other code has been inserted ahead of it.
 * A visited call first becomes the pending call. Any following visit, including another call,
 * forwards the pending call downstream before forwarding itself. The paired adapter moves the
 * pending call to the delayed slot with takePendingCall and later writes it with emitDelayed, and
 * instructions visited in between reach the next visitor before it. Both slots are expected to be
 * empty when a method body starts.
 */
package com.zalviren.cover.ris.instrument;

import com.zalviren.shaded.org.objectweb.asm.AnnotationVisitor;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.TypePath;

import javax.annotation.Nullable;

/**
 * Allows delaying emission of a method call.
 *
 * Delayed method calls are passed to the associated {@link DelayedMethodAdapter}
 * through {@link #hasPendingCall()} and {@link #takePendingCall()}.
 * The {@link DelayedMethodAdapter} must emit them through
 * {@link #emitDelayed()}. This happens on method entry.
 */
public class DelayedCallVisitor extends MethodVisitor {
  /**
   * Most recently visited call that has not been forwarded yet, or null when nothing is held; at
   * most one call is held at a time.
   */
  @Nullable
  private MethodCall pendingCall;
  /**
   * Call taken out of the pending slot by takePendingCall; it is written only when emitDelayed
   * runs.
   */
  @Nullable
  private MethodCall delayedCall;

  public DelayedCallVisitor(int api, MethodVisitor mv) {
    super(api, mv);
  }

  public final boolean hasPendingCall() {
    return this.pendingCall != null;
  }

  public final MethodCall takePendingCall() {
    // Throws when no call is held, so callers check hasPendingCall first, as the adapter does.
    if (this.pendingCall == null) {
      throw new IllegalStateException(
          "No method call instruction was visited yet");
    }
    // Clearing the pending slot here means instructions visited before emitDelayed do not flush
    // this call; they reach the next visitor ahead of it.
    this.delayedCall = this.pendingCall;
    this.pendingCall = null;
    return this.delayedCall;
  }

  public final void emitDelayed() {
    if (this.delayedCall == null) {
      throw new IllegalStateException(
          "No method call instruction was marked as delayed");
    }
    // A call visited after takePendingCall would still be held and would end up after the delayed
    // call; flushing first keeps it in visit order, ahead of the delayed one.
    flushPending();
    super.visitMethodInsn(this.delayedCall.opcode, this.delayedCall.owner,
        this.delayedCall.name, this.delayedCall.descriptor,
        this.delayedCall.isInterface);
  }

  /**
   * Immutable copy of the five visitMethodInsn arguments, enough to replay the call unchanged.
   */
  public static class MethodCall {
    public final int opcode;
    public final String owner;
    public final String name;
    public final String descriptor;
    public final boolean isInterface;

    private MethodCall(int opcode, String owner, String name, String descriptor, boolean isInterface) {
      this.opcode = opcode;
      this.owner = owner;
      this.name = name;
      this.descriptor = descriptor;
      this.isInterface = isInterface;
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    // A previously held call is forwarded first: for consecutive calls A then B, A goes downstream
    // now and B becomes pending.
    flushPending();
    this.pendingCall = new MethodCall(opcode, owner, name, descriptor, isInterface);
  }

  /**
   * Forwards through super so the call is not captured again by the override above, then empties
   * the slot so the call is written once.
   */
  private void flushPending() {
    if (this.pendingCall != null) {
      super.visitMethodInsn(this.pendingCall.opcode, this.pendingCall.owner,
          this.pendingCall.name, this.pendingCall.descriptor,
          this.pendingCall.isInterface);
      this.pendingCall = null;
    }
  }

  @Override
  public void visitCode() {
    // Runs only with assertions enabled and checks that no call is held when the body begins.
    assert this.pendingCall == null
        : String.format("Expected null lastMethodsIn but got %s", this.pendingCall);
    assert this.delayedCall == null
        : String.format("Expected null delayedMethodsIn but got %s", this.delayedCall);
    super.visitCode();
  }

  @Override
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    // Every visit below flushes first, so a held call keeps its place just before whatever is
    // visited next; frames, labels, line numbers, try-catch entries and debug entries count as
    // well.
    flushPending();
    super.visitFrame(type, numLocal, local, numStack, stack);
  }

  @Override
  public void visitInsn(int opcode) {
    flushPending();
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    flushPending();
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    flushPending();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    flushPending();
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    flushPending();
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle handle, Object... args) {
    flushPending();
    super.visitInvokeDynamicInsn(name, descriptor, handle, args);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    flushPending();
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    flushPending();
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object value) {
    flushPending();
    super.visitLdcInsn(value);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    flushPending();
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    flushPending();
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    flushPending();
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    flushPending();
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    flushPending();
    return super.visitInsnAnnotation(typeRef, typePath, descriptor, visible);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    flushPending();
    super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    flushPending();
    return super.visitTryCatchAnnotation(typeRef, typePath, descriptor, visible);
  }

  @Override
  public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
    flushPending();
    super.visitLocalVariable(name, descriptor, signature, start, end, index);
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String descriptor, boolean visible) {
    flushPending();
    return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, descriptor, visible);
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    flushPending();
    super.visitLineNumber(line, start);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // End of the body: a call still held as the last instruction is written before the maxima.
    flushPending();
    super.visitMaxs(maxStack, maxLocals);
  }
}
