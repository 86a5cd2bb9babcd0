/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): JVM names of PSI
 * classes and methods, from the shaded Eclipse JDT's type bindings where it resolved them, else
 * from the names as written.
 */
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IMethodBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ITypeBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/** JVM names. */
public final class JdtNames {
  private JdtNames() {
  }

  /**
   * The binary name of a class ("p.Outer$Inner"); a local class gets its enclosing class's name,
   * '$' and its own name; an anonymous class its resolved binary name ("p.Outer$1").
   */
  public static String binaryName(PsiClass c) {
    JdtPsiElement e = (JdtPsiElement) c;
    if (c instanceof PsiAnonymousClass) {
      ITypeBinding b = ((AnonymousClassDeclaration) e.node).resolveBinding();
      if (b != null && b.getBinaryName() != null) {
        return b.getBinaryName();
      }
      PsiClass outer = c.getContainingClass();
      return outer == null ? null : binaryName(outer) + "$1";
    }
    PsiClass outer = c.getContainingClass();
    if (outer == null) {
      return c.getQualifiedName();
    }
    String o = binaryName(outer);
    return o == null ? null : o + "$" + c.getName();
  }

  /** The method's JVM name: "<init>" for constructors. */
  public static String methodName(PsiMethod m) {
    return m.isConstructor() ? "<init>" : m.getName();
  }

  /** The method's descriptor, e.g. "(ILjava/lang/String;)V". */
  public static String descriptor(PsiMethod m) {
    MethodDeclaration d = (MethodDeclaration) ((JdtPsiElement) m).node;
    IMethodBinding b = d.resolveBinding();
    StringBuilder s = new StringBuilder("(");
    if (b != null) {
      for (ITypeBinding p : b.getParameterTypes()) {
        s.append(descriptor(p));
      }
      return s.append(')').append(d.isConstructor() ? "V" : descriptor(b.getReturnType())).toString();
    }
    for (Object p : d.parameters()) {
      SingleVariableDeclaration v = (SingleVariableDeclaration) p;
      s.append(v.isVarargs() ? "[" : "").append(written(v.getType().toString() + "[]".repeat(v.getExtraDimensions())));
    }
    return s.append(')').append(d.isConstructor() || d.getReturnType2() == null ? "V"
        : written(d.getReturnType2().toString() + "[]".repeat(d.getExtraDimensions()))).toString();
  }

  private static String descriptor(ITypeBinding t) {
    if (t.isArray()) {
      return "[" + descriptor(t.getComponentType());
    }
    if (t.isPrimitive()) {
      return primitive(t.getName());
    }
    ITypeBinding erasure = t.getErasure();
    String name = erasure.isTypeVariable() ? erasure.getErasure().getQualifiedName() : erasure.getBinaryName();
    if (erasure.isTypeVariable()) {
      ITypeBinding[] bounds = erasure.getTypeBounds();
      name = bounds.length > 0 ? bounds[0].getErasure().getBinaryName() : "java.lang.Object";
    }
    return "L" + name.replace('.', '/') + ";";
  }

  /** A descriptor from a type as written (names not resolved: java.lang for simple names). */
  private static String written(String type) {
    String t = type.replaceAll("<.*>", "").trim();
    if (t.endsWith("[]")) {
      return "[" + written(t.substring(0, t.length() - 2));
    }
    String p = primitive(t);
    if (p != null) {
      return p;
    }
    return "L" + (t.contains(".") ? t : "java/lang/" + t).replace('.', '/') + ";";
  }

  private static String primitive(String name) {
    switch (name) {
      case "int": return "I";
      case "long": return "J";
      case "boolean": return "Z";
      case "byte": return "B";
      case "char": return "C";
      case "short": return "S";
      case "float": return "F";
      case "double": return "D";
      case "void": return "V";
      default: return null;
    }
  }
}
