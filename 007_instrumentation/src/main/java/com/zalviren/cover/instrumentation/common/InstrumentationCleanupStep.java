package com.zalviren.cover.instrumentation.common;

import com.zalviren.cover.instrumentation.InstrumentationStep;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Instrumentation step, which ensures that instrumentation-specific code is cleaned up.
 *
 * <p>
 * This means that the instrumentation-specific code snippets produced by {@link
 * InstrumentationLabel#createBeginBlock(MethodVisitor)} and {@link InstrumentationLabel#createEndBlock(MethodVisitor)} are
 * removed from the transformed class.
 * </p>
 */
public class InstrumentationCleanupStep extends UserCodeInstrumentationStep {

  /**
   * Shared instance; the class has no fields, so one object can serve every transformed class.
   */
  public final static InstrumentationStep INSTANCE = new InstrumentationCleanupStep();

  @Override
  public ClassVisitor makeTransformer(final ClassVisitor classVisitor, final ClassLoader loader) {
    // Only regular methods get the cleanup visitor; markers left in abstract, native or <clinit>
    // methods are never removed.
    return new RegularMethodInstrumentationClassVisitor(classVisitor) {
      protected MethodVisitor makeMethodVisitor(
          int access,
          String owner,
          String methodName,
          String methodDesc,
          String signature,
          String[] exceptions,
          MethodVisitor methodVisitor) {
        return new InstrumentationLabelCleanup(methodVisitor);
      }
    };
  }
}
