package com.zalviren.cover.instrumentation.jsr;

import com.zalviren.cover.instrumentation.SafeClassWriter;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Rewrites pre-Java-6 classes so they contain no JSR/RET, then replays them to the wrapped
 * visitor. Each instance handles one class only, because visit replaces cv for the rest of the
 * instance's life.
 */
public final class JsrInliningClassVisitor extends ClassVisitor {
  private final ClassLoader loader;
  private final int readFlags;
  private ClassWriter writer = null;
  private ClassVisitor delegate = null;

  /**
   * Filters JSR/RET instructions.
   *
   * @param cv {@link ClassVisitor} to which non-filtered calls are passed.
   * @param loader {@link ClassLoader} to be used by the inner {@link ClassWriter}.
   * @param readFlags Flags to use for the inner {@link ClassReader}.
   * @see ClassReader#accept(ClassVisitor, int)
   */
  public JsrInliningClassVisitor(ClassVisitor cv, ClassLoader loader, int readFlags) {
    super(Opcodes.ASM9, cv);
    this.loader = loader;
    this.readFlags = readFlags;
  }

  @Override
  public final void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    // Newer versions pass straight through, leaving writer and delegate null so visitEnd does
    // nothing extra.
    switch (version) {
      // Class versions before Java 6 may use JSR/RET; these are inlined and the version raised.
      case Opcodes.V1_2:
      case Opcodes.V1_3:
      case Opcodes.V1_4:
      case Opcodes.V1_5:
      case Opcodes.V1_1:
        // From here on, events go to an in-memory writer, and the original visitor is kept for the
        // replay in visitEnd.
        delegate = cv;
        writer = new SafeClassWriter(loader);
        cv = new ClassVisitor(Opcodes.ASM9, writer) {
          @Override
          public final MethodVisitor visitMethod(int access, String name, String desc, String signature,
              String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            return new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
          }
        };
        // The version is raised only after inlining, so the output never claims a version that
        // would still allow JSR/RET.
        version = Opcodes.V1_6;
        break;
      default:
        break;
    }
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public final void visitEnd() {
    // This first flushes the end of the class into the in-memory writer, so its bytes are complete
    // before they are read back.
    super.visitEnd();

    if (writer != null && delegate != null) {
      final ClassReader reader = new ClassReader(writer.toByteArray());
      // The delegate sees only the rewritten class, read with the flags given to the constructor.
      reader.accept(delegate, readFlags);
    }
  }
}
