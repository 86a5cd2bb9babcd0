/*
 * Java agent transformer that applies a fixed list of instrumentation steps. For each loaded or
 * redefined class, transform keeps the steps whose shouldInstrument accepts it. Under the global
 * agent lock it chains their ASM visitors in front of a SafeClassWriter and returns the rewritten
 * bytes. Returning null leaves the class unchanged, which happens when no step applies or anything
 * throws. Optional dumps write the bytes before and after rewriting.
 */
package com.zalviren.cover.instrument;

import com.zalviren.cover.agent.common.AgentLogging;
import com.zalviren.cover.agent.common.GlobalAgentLockObject;
import com.zalviren.cover.instrumentation.SafeClassWriter;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.util.CheckClassAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Stack;

public final class InstrumentationTransformer implements ClassFileTransformer {
  private List<? extends InstrumentationStep> steps;

  public InstrumentationTransformer(List<? extends InstrumentationStep> steps) {
    this.steps = steps;
  }

  private static byte[] instrumentBytes(
    byte[] classFileBuffer,
    ClassLoader classLoader,
    Stack<? extends InstrumentationStep> steps) {
    ClassReader reader = new ClassReader(classFileBuffer);
    ClassWriter writer = new SafeClassWriter(classLoader, reader);
    ClassVisitor last = writer;
    if (AgentLogging.validateInstrumentedClassFile) {
      // With validation on, the checker sits between the last step and the writer.
      last = new CheckClassAdapter(writer, true);
    }
    // Popping reverses push order, so the first step in the list is wrapped last and receives the
    // reader's events first; the stack is empty afterwards.
    while (!steps.empty()) {
      InstrumentationStep step = steps.pop();
      last = step.createVisitor(last, classLoader);
    }

    reader.accept(last, 8);
    return writer.toByteArray();
  }

  /**
   * Transform logic for instrumentation.
   * <p>
   * !!! READ ME PLEASE !!!
   * This is called for ALL classes, make sure all exceptions are contained and
   * never leak out of this method!!!
   */
  @Override
  public final byte[] transform(
    ClassLoader loader,
    String className,
    Class<?> classBeingRedefined,
    ProtectionDomain protectionDomain,
    byte[] classBytes) {
    try {
      Stack<InstrumentationStep> requiredSteps = new Stack<>();
      for (InstrumentationStep step : steps) {
        if (step.shouldInstrument(loader, className, classBeingRedefined)) {
          // Pushed in list order; instrumentBytes relies on this order to build the chain.
          requiredSteps.push(step);
        }
      }

      if (requiredSteps.empty()) {
        return null;
      }

      // Serialises all rewriting and dumping across transformers that share this lock.
      synchronized (GlobalAgentLockObject.SINGLETON) {
        dumpClass(classBytes, "uninstrumented");
        classBytes = instrumentBytes(classBytes, loader, requiredSteps);
        dumpClass(classBytes, "instrumented");
      }
      return classBytes;
    } catch (Throwable t) {
      AgentLogging.debug("transform: '%s': unexpected exception %s, %s", className, t.getClass().getName(), t.getMessage());
    }

    return null;
  }

  private static void dumpClass(byte[] classFileBuffer, String suffix) {
    if (AgentLogging.shouldSaveInstrumentedClasses) {
      String name = new ClassReader(classFileBuffer).getClassName();
      try (TemporaryThreadDomain ignored = ExecutionContext.switchToCodeUnderOurControl()) {
        Files.createDirectories(AgentLogging.debugInformationDirectory);
        Path instrumentedClassFilePath =
          AgentLogging.debugInformationDirectory.resolve(name.replace('/', '.') + '.' + suffix + ".class");
        try (OutputStream fileOutputStream = new FileOutputStream(instrumentedClassFilePath.toFile())) {
          fileOutputStream.write(classFileBuffer);
        }
      } catch (IOException e) {
        // Dump failures are only logged, so they never block the transformation.
        AgentLogging.debug("transform: '%s': unable to dump class, ignoring error", name);
      }
    }
  }
}
