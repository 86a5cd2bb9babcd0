package com.zalviren.cover.instrument.threads;

import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.cover.instrument.InstrumentationStep;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Instruments the standard library's thread pool so that each executor service that user code
 * creates is registered with {@link ThreadStoppingAndExceptionHandlingRuntime}, which lets the
 * worker thread shut it down after the run.
 */
public final class StdlibThreadStopper implements InstrumentationStep {
  public static final InstrumentationStep INSTANCE = new StdlibThreadStopper();

  private static final String executorName = Type.getInternalName(ThreadPoolExecutor.class);

  @Override
  public boolean shouldInstrument(
      ClassLoader classLoader, String internalName, Class<?> classBeingRedefined) {
    return executorName.equals(internalName);
  }

  @Override
  public ClassVisitor createVisitor(ClassVisitor output, ClassLoader classLoader) {
    return new ClassVisitor(Opcodes.ASM9, output) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor =
            super.visitMethod(access, name, descriptor, signature, exceptions);
        if (!name.equals("<init>")) {
          return methodVisitor;
        }
        return new MethodVisitor(Opcodes.ASM9, methodVisitor) {
          @Override
          public void visitInsn(int opcode) {
            // Constructors that delegate to another one register twice; the runtime keeps one.
            if (opcode == Opcodes.RETURN) {
              super.visitVarInsn(Opcodes.ALOAD, 0);
              super.visitMethodInsn(
                  Opcodes.INVOKESTATIC,
                  Type.getInternalName(ThreadStoppingAndExceptionHandlingRuntime.class),
                  "registerExecutorService",
                  "(Ljava/util/concurrent/ExecutorService;)V",
                  false);
            }
            super.visitInsn(opcode);
          }
        };
      }
    };
  }

  @Override
  public List<Class<?>> getInstrumentedClasses() {
    return Collections.singletonList(ThreadPoolExecutor.class);
  }
}
