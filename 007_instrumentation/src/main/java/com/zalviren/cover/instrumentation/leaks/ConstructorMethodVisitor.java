/*
 * Instruments the constructors and open methods of selected JDK stream, file, zip, selector and
 * channel classes so that each object they finish setting up is reported to the file-leaks
 * runtime. Before every void RETURN in a matched method, it pushes slot 0 (the object being
 * opened) and calls the static onFileOpen hook.
 */
package com.zalviren.cover.instrumentation.leaks;

import static com.zalviren.cover.instrumentation.leaks.Utils.registerTransformTarget;

import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ConstructorMethodVisitor extends MethodVisitor {
  // @formatter:off
  public static final Map<AgentMethodIdentifier, Class<?>> transformTargets = new HashMap<>();
  static {
    registerTransformTarget(transformTargets, AbstractSelectableChannel.class, "<init>", "(Ljava/nio/channels/spi/SelectorProvider;)V");
    registerTransformTarget(transformTargets, AbstractSelector.class, "<init>", "(Ljava/nio/channels/spi/SelectorProvider;)V");
    registerTransformTarget(transformTargets, ZipFile.class, "<init>", "(Ljava/io/File;ILjava/nio/charset/Charset;)V");
    registerTransformTarget(transformTargets, FileInputStream.class, "open", "(Ljava/lang/String;)V");
    registerTransformTarget(transformTargets, FileOutputStream.class, "open", "(Ljava/lang/String;Z)V");
    registerTransformTarget(transformTargets, RandomAccessFile.class, "open", "(Ljava/lang/String;I)V");
  }
  // @formatter:on

  public ConstructorMethodVisitor(MethodVisitor methodVisitor) {
    super(Opcodes.ASM7, methodVisitor);
  }

  @Override
  public void visitInsn(int opcode) {
    // Only normal completion reports the open, so a constructor or open call that throws leaves
    // nothing registered with the runtime.
    if (opcode == Opcodes.RETURN) {
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, FileLeaksClassVisitor.CLASS_NAME,
          FileLeaksClassVisitor.ON_FILE_OPEN_METHOD_NAME, FileLeaksClassVisitor.ON_FILE_OPEN_METHOD_DESCRIPTOR,
          false);
    }
    super.visitInsn(opcode);
  }
}
