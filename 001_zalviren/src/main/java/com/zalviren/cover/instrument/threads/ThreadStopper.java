package com.zalviren.cover.instrument.threads;

import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.cover.instrument.InstrumentationStep;
import com.zalviren.cover.instrumentation.InstrumentationFilter;
import com.zalviren.cover.instrumentation.MethodTransformingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InsnList;
import com.zalviren.shaded.org.objectweb.asm.tree.InsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.JumpInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TryCatchBlockNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes user code stoppable: every method entry and backward jump asks {@link
 * ThreadStoppingAndExceptionHandlingRuntime#checkThreadStop} whether the thread is to be stopped,
 * and every exception handler reports what it caught to {@link
 * ThreadStoppingAndExceptionHandlingRuntime#onExceptionCaught}, so that a stopped thread can't
 * catch its way out and a caught {@link NullPointerException} is noticed.
 */
public final class ThreadStopper extends InstrumentationFilter {
  public static final InstrumentationStep INSTANCE = new ThreadStopper();

  private static final String runtimeOwner =
      Type.getInternalName(ThreadStoppingAndExceptionHandlingRuntime.class);

  @Override
  public ClassVisitor createVisitor(ClassVisitor output, ClassLoader classLoader) {
    return new MethodTransformingVisitor(output) {
      @Override
      protected MethodVisitor createMethodVisitor(
          int access,
          String currentClass,
          String name,
          String desc,
          String signature,
          String[] exceptions,
          MethodVisitor downstream) {
        return new MethodNode(Opcodes.ASM9, access, name, desc, signature, exceptions) {
          @Override
          public void visitEnd() {
            insertChecks(this);
            accept(downstream);
          }
        };
      }
    };
  }

  private static void insertChecks(MethodNode method) {
    InsnList code = method.instructions;
    for (TryCatchBlockNode tryCatch : method.tryCatchBlocks) {
      // The caught exception is on the stack at the handler's first instruction.
      AbstractInsnNode first = tryCatch.handler;
      while (first != null && first.getOpcode() < 0) {
        first = first.getNext();
      }
      if (first != null && !isReport(first.getPrevious())) {
        code.insertBefore(first, new InsnNode(Opcodes.DUP));
        code.insertBefore(first, call("onExceptionCaught", "(Ljava/lang/Throwable;)V"));
      }
    }
    Set<LabelNode> passed = new HashSet<>();
    for (AbstractInsnNode insn : code.toArray()) {
      if (insn instanceof LabelNode) {
        passed.add((LabelNode) insn);
      } else if (insn instanceof JumpInsnNode && passed.contains(((JumpInsnNode) insn).label)) {
        code.insertBefore(insn, call("checkThreadStop", "()V"));
      }
    }
    code.insert(call("checkThreadStop", "()V"));
  }

  private static MethodInsnNode call(String name, String descriptor) {
    return new MethodInsnNode(Opcodes.INVOKESTATIC, runtimeOwner, name, descriptor, false);
  }

  /** Whether the handler's report is already in place (several try blocks share a handler). */
  private static boolean isReport(AbstractInsnNode insn) {
    return insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("onExceptionCaught");
  }
}
