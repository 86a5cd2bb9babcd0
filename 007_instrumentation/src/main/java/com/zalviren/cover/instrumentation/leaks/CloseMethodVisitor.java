/*
 * Rewrites the close methods of a fixed set of JDK file, zip, selector and channel classes so that
 * the object being closed is reported to the file-leaks runtime. Before each void return, and
 * right after any invokevirtual of implCloseChannel or implCloseSelector inside such a method, it
 * pushes slot 0 and calls the static onFileClose hook named in FileLeaksClassVisitor.
 * FileLeaksClassVisitor reads the target table to choose this visitor, and FileLeaksStep reads it
 * to pick the classes to retransform.
 */
package com.zalviren.cover.instrumentation.leaks;

import static com.zalviren.cover.instrumentation.leaks.Utils.registerTransformTarget;

import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CloseMethodVisitor extends MethodVisitor {
  // @formatter:off
  public static final Map<AgentMethodIdentifier, Class<?>> transformTargets = new HashMap<>();
  static {
    registerTransformTarget(transformTargets, AbstractInterruptibleChannel.class, "close", "()V");
    registerTransformTarget(transformTargets, AbstractSelector.class, "close", "()V");
    registerTransformTarget(transformTargets, FileInputStream.class, "close", "()V");
    registerTransformTarget(transformTargets, FileOutputStream.class, "close", "()V");
    registerTransformTarget(transformTargets, RandomAccessFile.class, "close", "()V");
    registerTransformTarget(transformTargets, ZipFile.class, "close", "()V");
  }

  /**
   * Calls that, when made from inside a targeted close method, fire the close hook as soon as they
   * return.
   */
  private static final Set<AgentMethodIdentifier> virtualCalls = new HashSet<>();
  static {
    registerTransformTarget(virtualCalls, AbstractInterruptibleChannel.class, "implCloseChannel", "()V");
    registerTransformTarget(virtualCalls, AbstractSelector.class, "implCloseSelector", "()V");
  }
  // @formatter:on

  public CloseMethodVisitor(MethodVisitor methodVisitor) {
    super(Opcodes.ASM7, methodVisitor);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
      boolean isInterface) {
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    // The hook is emitted after the forwarded call, so it runs only if that call returns normally;
    // slot 0 is the receiver of the instance close method.
    if (opcode == Opcodes.INVOKEVIRTUAL && virtualCalls.contains(new AgentMethodIdentifier(owner, name, descriptor))) {
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, FileLeaksClassVisitor.CLASS_NAME,
          FileLeaksClassVisitor.ON_FILE_CLOSE_METHOD_NAME, FileLeaksClassVisitor.ON_FILE_CLOSE_METHOD_DESCRIPTOR,
          false);
    }
  }

  @Override
  public void visitInsn(int opcode) {
    // The hook goes before RETURN because anything after it would be unreachable; a close that
    // ends by throwing reaches no RETURN and reports nothing.
    if (opcode == Opcodes.RETURN) {
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, FileLeaksClassVisitor.CLASS_NAME,
          FileLeaksClassVisitor.ON_FILE_CLOSE_METHOD_NAME, FileLeaksClassVisitor.ON_FILE_CLOSE_METHOD_DESCRIPTOR,
          false);
    }
    super.visitInsn(opcode);
  }
}
