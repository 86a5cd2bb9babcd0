package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.instrumentation.MethodTransformingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.AdviceAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.LocalVariablesSorter;
import com.zalviren.shaded.org.objectweb.asm.commons.TryCatchBlockSorter;

/**
 * {@link ClassVisitor} that forwards visited events to instances of {@link BlockCoverageMethodVisitor}.
 */
public final class BlockCoverageClassVisitor extends MethodTransformingVisitor {
  private BlockRecorder recorder;
  // internal name of the visited class, or of its outer class if one is visited
  private String ownerClassName;

  public BlockCoverageClassVisitor(final ClassVisitor classVisitor) {
    super(classVisitor);
  }

  @Override
  public final void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    // new recorder for the blocks of this class
    recorder = new BlockRecorder();
    ownerClassName = name;
  }

  @Override
  public final void visitOuterClass(String owner, String signature, String desc) {
    // the outer class name overrides the name set by visit
    ownerClassName = owner;
    super.visitOuterClass(owner, signature, desc);
  }

  @Override
  public final void visitEnd() {
    // Runs after all methods are visited, so every recorded method is registered. It uses
    // getClassName(), not ownerClassName.
    recorder.registerClass(getClassName());
    super.visitEnd();
  }

  @Override
  protected final MethodVisitor createMethodVisitor(
      final int access,
      final String owner,
      final String name,
      final String desc,
      final String sig,
      final String[] excs,
      final MethodVisitor methodVisitor) {
    // Events flow marker visitor, AdviceAdapter, LocalVariablesSorter, coverage visitor, filter,
    // try-catch sorter, delegate. The coverage visitor therefore still sees marker calls, which
    // are removed before output.
    final MethodVisitor tryCatchSorter =
        new TryCatchBlockSorter(methodVisitor, access, name, desc, sig, excs);
    final MethodVisitor filterVisitor =
        new FilteringMethodVisitor(Opcodes.ASM9, tryCatchSorter);
    final BlockCoverageMethodVisitor coverageVisitor =
        new BlockCoverageMethodVisitor(owner, name, desc, access, filterVisitor,
        recorder, ownerClassName);
    final LocalVariablesSorter sorter =
        new LocalVariablesSorter(access, desc, coverageVisitor);
    // The counter slot comes from the sorter, so it does not collide with the method's own locals.
    // It must exist before visitCode stores into it.
    coverageVisitor.allocateCounterLocal(sorter);
    // registers the catch-all range at method entry
    final AdviceAdapter jsrFixer =
        new AdviceAdapter(Opcodes.ASM9, sorter, access, name, desc) {
      @Override
      protected final void onMethodEnter() {
        // AdviceAdapter calls this after the super or this constructor call in constructors, so
        // the catch-all range never covers that call.
        coverageVisitor.addCatchAllRange();
      }
    };
    // Defensively insert new frames when instantiating a new type
    return new NewInstructionMarkerVisitor(Opcodes.ASM9, jsrFixer);
  }
}
