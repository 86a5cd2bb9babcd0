package com.zalviren.cover.instrumentation;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

/** Emits calls to the special marker methods that can be stripped by a later classfile pass. */
public class BlockMarkers {
  /**
   * Internal form uses slashes. The stripper and the redirector compare call owners against this
   * exact string.
   */
  public static final String internalName = Type.getInternalName(BlockMarkers.class);

  /**
   * Emits instructions to wrap a code block with status-change marker instructions.
   *
   * <p>This emits a static call to {@code <beginBlock>} before the code emitted by {@code inside},
   * and a static call to {@code <endBlock>} after it. These calls serve as start/stop markers for
   * later classfile transformers.
   */
  public static void wrapWithBlockMarkers(MethodVisitor mv, Runnable inside) {
    // Names in angle brackets are reserved in the JVM for constructors and initializers, so these
    // calls can never match a real method. A later pass must remove them before the class is
    // loaded.
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, internalName, "<beginBlock>", "()V", false);
    inside.run();
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, internalName, "<endBlock>", "()V", false);
  }
}
