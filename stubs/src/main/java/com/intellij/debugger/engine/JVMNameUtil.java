/*
 * Stand-in for the IntelliJ platform's com.intellij.debugger.engine.JVMNameUtil (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.debugger.engine;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.impl.source.JdtNames;

/** JVM names of classes and methods. */
public final class JVMNameUtil {
  private JVMNameUtil() {
  }

  private static JVMName of(String text) {
    return new JVMName() {
      @Override
      public String getName(DebugProcessImpl process) {
        return text;
      }

      @Override
      public String getDisplayName(DebugProcessImpl process) {
        return text;
      }

      @Override
      public String toString() {
        return text;
      }
    };
  }

  /** The binary name ("p.Outer$Inner"). */
  public static JVMName getJVMQualifiedName(PsiClass c) {
    return c == null ? null : of(JdtNames.binaryName(c));
  }

  public static String getClassVMName(PsiClass c) {
    return c == null ? null : JdtNames.binaryName(c);
  }

  public static String getJVMMethodName(PsiMethod m) {
    return JdtNames.methodName(m);
  }

  /** The descriptor ("(I)V"). */
  public static JVMName getJVMSignature(PsiMethod m) {
    return of(JdtNames.descriptor(m));
  }
}
