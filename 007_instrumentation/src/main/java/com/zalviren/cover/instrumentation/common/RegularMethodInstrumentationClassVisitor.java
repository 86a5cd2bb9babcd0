package com.zalviren.cover.instrumentation.common;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * ClassVisitor which instruments regular methods.
 *
 * It means all the methods which are not:
 * - abstract
 * - native
 * - class initializers
 */
public abstract class RegularMethodInstrumentationClassVisitor extends ClassVisitor {

  /**
   * Set in visit, which ASM calls before any visitMethod, so makeMethodVisitor always sees it
   * filled in.
   */
  private String className;

  public RegularMethodInstrumentationClassVisitor(ClassVisitor classVisitor) {
    super(Opcodes.ASM7, classVisitor);
  }

  /**
   * Get method Class name
   *
   * @return Method Class name
   */
  protected String getClassName() {
    return className;
  }

  @Override
  public void visit(
      int version, int access, String name, String signature, String superName, String[] interfaces) {
    className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exception) {
    // The downstream visitor is created for every method first, so skipped methods are still
    // written out unchanged.
    MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exception);
    // Abstract and native methods have no code. <clinit> is skipped, but constructors (<init>) are
    // still instrumented.
    if (!name.equals("<clinit>") && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0) {
      return makeMethodVisitor(
          access, className, name, descriptor, signature, exception, methodVisitor);
    } else {
      return methodVisitor;
    }
  }

  /**
   * Allows creating a customized method to instrument regular methods
   * which are not abstract, native or class initializers.
   *
   * @param access Method access
   * @param owner Method owner class name
   * @param methodName Method name
   * @param methodDesc Method descriptor
   * @param signature Method signature
   * @param exceptions Method exceptions
   * @param methodVisitor Method visitos
   *
   * @return Instrumented Method Visitor
   */
  protected abstract MethodVisitor makeMethodVisitor(
      int access,
      String owner,
      String methodName,
      String methodDesc,
      String signature,
      String[] exceptions,
      MethodVisitor methodVisitor);
}
