/*
 * Rewrites each class with ASM by chaining the visitors of the applicable candidate steps in front
 * of a ClassWriter. Steps are pushed in candidate order and popped while building the chain, so
 * the first candidate becomes the outermost visitor. Rewriting and the optional debug dump run
 * under one global agent lock, and any failure leaves the class unchanged.
 */
package com.zalviren.cover.instrumentation;

import com.zalviren.cover.agent.common.AgentLogging;
import com.zalviren.cover.agent.common.GlobalAgentLockObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.CheckClassAdapter;

public class StepBasedClassFileTransformer implements ClassFileTransformer {

  private List<? extends InstrumentationStep> candidateSteps;

  public StepBasedClassFileTransformer(List<? extends InstrumentationStep> steps) {
    this.candidateSteps = steps;
  }

  public StepBasedClassFileTransformer(InstrumentationStep... steps) {
    this(Arrays.asList(steps));
  }

  public static byte[] applyInstrumentationSteps(
      final byte[] classFileBuffer,
      final ClassLoader loader,
      final Stack<InstrumentationStep> actualSteps) {
    ClassReader cr = new ClassReader(classFileBuffer);

    // The reader lets the writer reuse the original constant pool; with flags 0, ASM computes
    // neither max stack nor frames, so each step must keep them valid.
    ClassWriter writer = new ClassWriter(cr, 0);
    ClassVisitor chainFinalizer = writer;
    if (AgentLogging.validateInstrumentedClassFile) {
      // With validation on, data-flow checks sit just before the writer, so a malformed result
      // from any step throws, and transform turns that into null.
      chainFinalizer = new CheckClassAdapter(chainFinalizer, true);
    }

    ClassVisitor chainRoot = chainFinalizer;

    // Example: if A, B and C all apply, C is on top, so C wraps the writer, B wraps C and A wraps
    // B, leaving A as root and the stack empty.
    while (!actualSteps.empty()) {
      InstrumentationStep step = actualSteps.pop();
      chainRoot = step.makeTransformer(chainRoot, loader);
    }
    // this loop results in a chain of visitors each delegating to the next.
    //
    // |step1| -> |step2| ... |stepN-1| -> |stepN| -> |chainFinalizer|

    cr.accept(chainRoot, ClassReader.EXPAND_FRAMES);

    return writer.toByteArray();
  }

  @Override
  public byte[] transform(
      final ClassLoader loader,
      final String className,
      final Class<?> classBeingRedefined,
      final ProtectionDomain protectionDomain,
      final byte[] classFileBuffer) {

    try {
      Stack<InstrumentationStep> instrumentationSteps =
          findApplicableInstrumentationSteps(loader, className, classBeingRedefined, protectionDomain);

      // A null return tells the JVM the class is unchanged and avoids parsing it when no step
      // applies.
      if (instrumentationSteps.empty()) {
        return null;
      }

      byte[] result;

      synchronized (GlobalAgentLockObject.SINGLETON) {
        result =
            applyInstrumentationSteps(
                classFileBuffer,
                loader,
                instrumentationSteps);

        saveInstrumentedClassForDebugging(className, result);
      }

      return result;
    } catch(Throwable e) {
      // Any Throwable is only logged, so the class loads with its original bytes.
      AgentLogging.debug("transform: '%s': unexpected exception %s, %s",
          className, e.getClass().getName(), e.getMessage());
    }
    return null;
  }

  public Stack<InstrumentationStep> findApplicableInstrumentationSteps(
          ClassLoader loader,
          String className,
          Class<?> classBeingRedefined,
          ProtectionDomain protectionDomain) {

    Stack<InstrumentationStep> result = new Stack<>();

    for (InstrumentationStep step : candidateSteps) {
      boolean shouldBeInstrumented = step.shouldClassBeInstrumented(
              loader, className, classBeingRedefined, protectionDomain);

      if(shouldBeInstrumented) {
        result.push(step);
      }
    }

    return result;
  }

  private static void saveInstrumentedClassForDebugging(
      final String className, final byte[] instrumentedClassBytes) {

    if (!AgentLogging.shouldSaveInstrumentedClasses) {
      return;
    }

    if(className == null) {
      return;
    }

    try {
      Files.createDirectories(AgentLogging.debugInformationDirectory);
      // Internal names become dotted file names, for example "a/b/C" is saved as "a.b.C.class".
      final Path outputFile =
          AgentLogging.debugInformationDirectory.resolve(className.replace('/', '.') + ".class");

      try (OutputStream stream = new FileOutputStream(outputFile.toFile())) {
        stream.write(instrumentedClassBytes);
      }
    } catch (IOException ex) {
      AgentLogging.debug("transform: '%s': unable to dump class, ignoring error", className);
    }
  }
}
