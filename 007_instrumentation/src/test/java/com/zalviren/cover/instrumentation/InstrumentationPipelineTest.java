package com.zalviren.cover.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.agent.FileLeaksRuntime;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.agent.readwrite.CodeUnderTestClassLoaderMarker;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;
import com.zalviren.cover.instrumentation.coverage.BlockCoverageInstrumentationRuntime;
import com.zalviren.cover.instrumentation.coverage.CoveredBytecodeRanges;
import com.zalviren.fuzztest.shared.ClassLoadingCriticalSection;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Registers the transformer pipeline with the agent (the surefire JVM runs with {@code
 * -javaagent}), loads a copy of {@link PipelineSample} through it and checks what each step
 * records.
 */
class InstrumentationPipelineTest {

  /** A loader for user code: not the system loader, and marked for value recording. */
  static final class UserCodeLoader extends ClassLoader implements CodeUnderTestClassLoaderMarker {
    UserCodeLoader() {
      super(InstrumentationPipelineTest.class.getClassLoader());
    }

    Class<?> define(Class<?> original) throws Exception {
      try (InputStream in =
          original.getResourceAsStream(original.getSimpleName() + ".class")) {
        return define(original.getName(), in.readAllBytes());
      }
    }

    Class<?> define(String name, byte[] bytes) {
      return defineClass(name, bytes, 0, bytes.length);
    }
  }

  private static Class<?> sample;

  @BeforeAll
  static void loadSampleThroughPipeline() throws Exception {
    Instrumentation.registerFuzztestAgents();
    sample = new UserCodeLoader().define(PipelineSample.class);
  }

  @Test
  void staticInitializerReleasesTheClassLoadingLock() throws Exception {
    assertNotSame(PipelineSample.class, sample);
    assertEquals(1, sample.getField("initialized").getInt(null));
    assertTrue(ClassLoadingCriticalSection.tryAcquireExclusiveClassLoadingLock(1000));
    ClassLoadingCriticalSection.releaseExclusiveClassLoadingLock();
  }

  @Test
  void coverageReportsTheBlocksRunSinceTheLastRead() throws Exception {
    AgentMethodIdentifier classify =
        new AgentMethodIdentifier(PipelineSample.class.getName(), "classify", "(I)I");
    BlockCoverageInstrumentationRuntime.getCoverageInstrumentation();

    sample.getMethod("classify", int.class).invoke(null, 5);
    CoveredBytecodeRanges positive =
        BlockCoverageInstrumentationRuntime.getCoverageInstrumentation().getMethodCoverage(classify);
    sample.getMethod("classify", int.class).invoke(null, -5);
    CoveredBytecodeRanges negative =
        BlockCoverageInstrumentationRuntime.getCoverageInstrumentation().getMethodCoverage(classify);

    assertFalse(positive.isComplete());
    assertFalse(negative.isComplete());
    assertFalse(positive.contains(negative));
    assertTrue(CoveredBytecodeRanges.merge(positive, negative).isComplete());
  }

  @Test
  void classWithSubroutinesIsUpgradedAndCovered() throws Exception {
    // Java 1.4: static int pick(int x) { x == 0 ? 2 : 1 }, both branches through a JSR subroutine.
    ClassWriter writer = new ClassWriter(0);
    writer.visit(Opcodes.V1_4, Opcodes.ACC_PUBLIC, "org/example/Old", null, "java/lang/Object", null);
    MethodVisitor method = writer.visitMethod(
        Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "pick", "(I)I", null, null);
    Label zero = new Label();
    Label subroutine = new Label();
    method.visitCode();
    method.visitVarInsn(Opcodes.ILOAD, 0);
    method.visitJumpInsn(Opcodes.IFEQ, zero);
    method.visitJumpInsn(Opcodes.JSR, subroutine);
    method.visitInsn(Opcodes.ICONST_1);
    method.visitInsn(Opcodes.IRETURN);
    method.visitLabel(zero);
    method.visitJumpInsn(Opcodes.JSR, subroutine);
    method.visitInsn(Opcodes.ICONST_2);
    method.visitInsn(Opcodes.IRETURN);
    method.visitLabel(subroutine);
    method.visitVarInsn(Opcodes.ASTORE, 1);
    method.visitVarInsn(Opcodes.RET, 1);
    method.visitMaxs(1, 2);
    writer.visitEnd();
    Class<?> old = new UserCodeLoader().define("org.example.Old", writer.toByteArray());
    BlockCoverageInstrumentationRuntime.getCoverageInstrumentation();

    assertEquals(2, old.getMethod("pick", int.class).invoke(null, 0));
    assertEquals(1, old.getMethod("pick", int.class).invoke(null, 7));
    CoveredBytecodeRanges pick = BlockCoverageInstrumentationRuntime.getCoverageInstrumentation()
        .getMethodCoverage(new AgentMethodIdentifier("org.example.Old", "pick", "(I)I"));
    assertTrue(pick.isComplete(), pick.toString());
  }

  @Test
  void nullReferenceAndWritesAreRecorded() throws Exception {
    Object instance = sample.getConstructor().newInstance();

    Runtime.startRecordingValues(sample);
    assertThrows(InvocationTargetException.class,
        () -> sample.getMethod("nextNameLength").invoke(instance));
    Runtime.RecordedValues values = Runtime.stopRecordingValues();
    assertEquals(1, values.failedNullChecks.size());
    Runtime.RecordedValues.FailedNullCheck check = values.failedNullChecks.get(0);
    assertTrue(check.isField());
    assertEquals("next", check.member);

    Runtime.startRecordingWrites();
    sample.getMethod("rename", String.class).invoke(instance, "renamed");
    Set<Access> writes = Runtime.stopRecordingWrites();
    assertTrue(writes.contains(new Access(instance, "name")), writes.toString());
  }

  @Test
  void nullReceiverOfACallWithAnArgumentIsRecorded() throws Exception {
    Object instance = sample.getConstructor().newInstance();

    Runtime.startRecordingValues(sample);
    assertThrows(InvocationTargetException.class,
        () -> sample.getMethod("nameStartsWith", String.class).invoke(instance, "a"));
    Runtime.RecordedValues values = Runtime.stopRecordingValues();
    assertEquals(1, values.failedNullChecks.size());
    assertEquals("name", values.failedNullChecks.get(0).member);
  }

  @Test
  void fileLeftOpenIsReported() throws Exception {
    File file = File.createTempFile("pipeline", ".txt");
    file.deleteOnExit();
    Files.writeString(file.toPath(), "content");

    FileLeaksRuntime.startRecording();
    Closeable leaked = (Closeable) sample.getMethod("open", File.class).invoke(null, file);
    Closeable closed = (Closeable) sample.getMethod("open", File.class).invoke(null, file);
    closed.close();
    Set<Closeable> open = FileLeaksRuntime.stopRecording();
    leaked.close();

    assertTrue(open.contains(leaked));
    assertFalse(open.contains(closed));
  }
}
