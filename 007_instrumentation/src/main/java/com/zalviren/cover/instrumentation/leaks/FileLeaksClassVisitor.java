/*
 * Decides, for each method of a class being transformed, which of the three leak visitors wraps
 * it. It also holds the owner, names and descriptors of the runtime hooks those visitors call.
 */
package com.zalviren.cover.instrumentation.leaks;

import com.zalviren.cover.agent.FileLeaksRuntime;
import com.zalviren.cover.instrumentation.common.RegularMethodInstrumentationClassVisitor;
import com.zalviren.cover.instrumentation.coverage.AgentMethodIdentifier;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public class FileLeaksClassVisitor extends RegularMethodInstrumentationClassVisitor {
  public FileLeaksClassVisitor(ClassVisitor output) {
    super(output);
  }

  /**
   * Looks up the exact owner, name and descriptor in the constructor, factory and close tables, in
   * that order, and wraps output in the first match. Any other method gets output itself, so its
   * code passes through unchanged.
   */
  @Override
  protected MethodVisitor makeMethodVisitor(int access, String className, String methodName, String descriptor,
      String signature, String[] exceptions, MethodVisitor output) {
    MethodVisitor result = null;
    AgentMethodIdentifier identifier = new AgentMethodIdentifier(className, methodName, descriptor);
    if (ConstructorMethodVisitor.transformTargets.containsKey(identifier)) {
      result = new ConstructorMethodVisitor(output);
    } else if (FactoryMethodVisitor.transformTargets.containsKey(identifier)) {
      result = new FactoryMethodVisitor(output);
    } else if (CloseMethodVisitor.transformTargets.containsKey(identifier)) {
      result = new CloseMethodVisitor(output);
    }
    return result == null ? output : result;
  }

  /**
   * Internal name of FileLeaksRuntime, with dots turned into slashes as an invokestatic owner
   * requires.
   */
  public static final String CLASS_NAME = FileLeaksRuntime.class.getName().replace('.', '/');

  public static final String ON_FILE_OPEN_METHOD_NAME = "onFileOpen";
  /**
   * Both hooks take the object as a Closeable and return void, so each inserted call consumes
   * exactly the one argument pushed before it.
   */
  public static final String ON_FILE_OPEN_METHOD_DESCRIPTOR = "(Ljava/io/Closeable;)V";

  public static final String ON_FILE_CLOSE_METHOD_NAME = "onFileClose";
  public static final String ON_FILE_CLOSE_METHOD_DESCRIPTOR = "(Ljava/io/Closeable;)V";
}
