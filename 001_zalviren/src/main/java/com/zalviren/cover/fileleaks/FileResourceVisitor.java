package com.zalviren.cover.fileleaks;

import com.zalviren.assertion.generator.util.ClassExclusions;
import com.zalviren.cover.commons.reflect.MemberKey;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Applied to the factory methods listed in resourceMethods. On each normal return it reports the
 * returned resource to onFileOpen.
 */
public final class FileResourceVisitor extends MethodVisitor {
  public static final Map<MemberKey, Class<?>> resourceMethods;

  static {
    resourceMethods = new LinkedHashMap();
    ClassExclusions.register(
        resourceMethods,
        FileChannel.class,
        "open",
        "(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)"
            + "Ljava/nio/channels/FileChannel;");
  }

  public FileResourceVisitor(MethodVisitor methodVisitor) {
    super(Opcodes.ASM9, methodVisitor);
  }

  @Override
  public final void visitInsn(int opcode) {
    // The hook takes one value, so the returned resource is duplicated and stays on the stack for
    // ARETURN.
    if (opcode == Opcodes.ARETURN) {
      super.visitInsn(Opcodes.DUP);
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          FileLeaksTransformer.runtimeOwner,
          "onFileOpen",
          "(Ljava/io/Closeable;)V",
          false);
    }
    super.visitInsn(opcode);
  }
}
