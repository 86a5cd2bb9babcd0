/*
 * Instruments the registered open points, three constructors and three open methods, so that
 * FileLeaksRuntime.onFileOpen receives the object just opened. Before every void RETURN it pushes
 * local slot 0 and calls the runtime, leaving the rest of the method as it was.
 */
package com.zalviren.cover.fileleaks;

import com.zalviren.assertion.generator.util.ClassExclusions;
import com.zalviren.cover.commons.reflect.MemberKey;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public final class FileOpenVisitor extends MethodVisitor {
  public static final Map<MemberKey, Class<?>> openMethods;

  static {
    openMethods = new LinkedHashMap();
    ClassExclusions.register(
        openMethods, AbstractSelectableChannel.class, "<init>", "(Ljava/nio/channels/spi/SelectorProvider;)V");
    ClassExclusions.register(
        openMethods, AbstractSelector.class, "<init>", "(Ljava/nio/channels/spi/SelectorProvider;)V");
    ClassExclusions.register(
        openMethods, ZipFile.class, "<init>", "(Ljava/io/File;ILjava/nio/charset/Charset;)V");
    ClassExclusions.register(openMethods, FileInputStream.class, "open", "(Ljava/lang/String;)V");
    ClassExclusions.register(openMethods, FileOutputStream.class, "open", "(Ljava/lang/String;Z)V");
    ClassExclusions.register(openMethods, RandomAccessFile.class, "open", "(Ljava/lang/String;I)V");
  }
  
  public FileOpenVisitor(MethodVisitor methodVisitor) {
    super(Opcodes.ASM9, methodVisitor);
  }

  @Override
  public final void visitInsn(int opcode) {
    // An open that throws never reaches RETURN, so only completed opens are reported. In a
    // constructor, RETURN comes after the super call, so slot 0 holds an initialized object by
    // then.
    if (opcode == Opcodes.RETURN) {
      super.visitVarInsn(Opcodes.ALOAD, 0);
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
