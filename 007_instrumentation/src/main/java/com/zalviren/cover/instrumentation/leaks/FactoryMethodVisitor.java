/*
 * Instruments FileChannel's static open(Path, Set, FileAttribute[]) factory so that every channel
 * it returns is reported to the file-leaks runtime through onFileOpen.
 */
package com.zalviren.cover.instrumentation.leaks;

import static com.zalviren.cover.instrumentation.leaks.Utils.registerTransformTarget;

import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;

import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class FactoryMethodVisitor extends MethodVisitor {
  public static final Map<AgentMethodIdentifier, Class<?>> transformTargets = new HashMap<>();
  static {
    // @formatter:off
    registerTransformTarget(transformTargets, FileChannel.class, "open", "(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;");
    // @formatter:on
  }

  public FactoryMethodVisitor(MethodVisitor methodVisitor) {
    super(Opcodes.ASM7, methodVisitor);
  }

  @Override
  public void visitInsn(int opcode) {
    // The returned channel is on top of the stack; DUP gives onFileOpen its own copy and leaves
    // the original for ARETURN. A static method has no receiver in slot 0, hence DUP instead of
    // ALOAD 0.
    if (opcode == Opcodes.ARETURN) {
      super.visitInsn(Opcodes.DUP);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, FileLeaksClassVisitor.CLASS_NAME,
          FileLeaksClassVisitor.ON_FILE_OPEN_METHOD_NAME, FileLeaksClassVisitor.ON_FILE_OPEN_METHOD_DESCRIPTOR,
          false);
    }
    super.visitInsn(opcode);
  }
}
