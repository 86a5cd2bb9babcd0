/*
 * Instruments the listed close methods so that FileLeaksRuntime.onFileClose receives the object
 * being closed. A report is made at every void RETURN, and also right after an INVOKEVIRTUAL to
 * implCloseChannel or implCloseSelector. Each report passes local slot 0, the receiver of these
 * instance methods. FileLeaksTransformer picks this visitor by looking up a method's MemberKey in
 * closeMethods, and FileLeaksPlugin builds its class set from the same map.
 */
package com.zalviren.cover.fileleaks;

import com.zalviren.assertion.generator.util.ClassExclusions;
import com.zalviren.cover.commons.reflect.MemberKey;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

public final class FileCloseVisitor extends MethodVisitor {
  public static final Map<MemberKey, Class<?>> closeMethods;
  private static final Set<MemberKey> implCloseMethods;

  static {
    // LinkedHashMap keeps registration order, and that order carries into the class list of
    // FileLeaksPlugin.
    closeMethods = new LinkedHashMap();
    ClassExclusions.register(
        closeMethods, AbstractInterruptibleChannel.class, "close", "()V");
    ClassExclusions.register(closeMethods, AbstractSelector.class, "close", "()V");
    ClassExclusions.register(closeMethods, FileInputStream.class, "close", "()V");
    ClassExclusions.register(closeMethods, FileOutputStream.class, "close", "()V");
    ClassExclusions.register(closeMethods, RandomAccessFile.class, "close", "()V");
    ClassExclusions.register(closeMethods, ZipFile.class, "close", "()V");
    implCloseMethods = new LinkedHashSet();
    ClassExclusions.registerKey(
        implCloseMethods, AbstractInterruptibleChannel.class, "implCloseChannel", "()V");
    ClassExclusions.registerKey(
        implCloseMethods, AbstractSelector.class, "implCloseSelector", "()V");
  }
  
  public FileCloseVisitor(MethodVisitor methodVisitor) {
    super(Opcodes.ASM9, methodVisitor);
  }

  @Override
  public final void visitMethodInsn(int opcode, String owner, String methodName, String signature, boolean isInterface) {
    // The original call is emitted first, so the report comes after the implementation close call.
    // The owner must match the listed class exactly as written in the instruction.
    super.visitMethodInsn(opcode, owner, methodName, signature, isInterface);
    if(opcode == Opcodes.INVOKEVIRTUAL) {
      if (implCloseMethods.contains(new MemberKey(owner, methodName, signature))) {
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                FileLeaksTransformer.runtimeOwner,
                "onFileClose",
                "(Ljava/io/Closeable;)V",
                false);
      }
    }
  }

  @Override
  public final void visitInsn(int opcode) {
    // Only the void RETURN opcode is hooked, so a close that exits by throwing reports nothing.
    if (opcode == Opcodes.RETURN) {
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          FileLeaksTransformer.runtimeOwner,
          "onFileClose",
          "(Ljava/io/Closeable;)V",
          false);
    }
    super.visitInsn(opcode);
  }
}
