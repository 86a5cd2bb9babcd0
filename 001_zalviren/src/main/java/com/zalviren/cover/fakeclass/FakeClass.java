/*
 * Builds an empty public class at runtime with ASM and loads it through an `InMemoryClassLoader`,
 * and can also render a matching Java source text. The builder methods only accumulate state
 * (fields, annotations, package, constructor flag), which `defineClass` and `toString` then read.
 * Each instance gets its class name from a static counter at construction.
 */
package com.zalviren.cover.fakeclass;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.instrument.InMemoryClassLoader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.tir.AnnotationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Models a fake class with annotations, fields and an optional default constructor.
 */
public class FakeClass {

  /**
   * Shared by all instances and incremented once per construction, so successive instances get
   * suffixes 0, 1, 2 and so on.
   */
  private static long nextId = 0;

  private final String className;
  private boolean hasDefaultConstructor;
  private final List<FieldSpec> fields = new ArrayList<>();
  private final List<Annotation2> annotations = new ArrayList<>();
  /**
   * Empty means the class is placed in the default package.
   */
  private String packageName = "";

  public FakeClass() {
    this.className = "DiffblueFakeClass" + nextId++;
  }

  public FakeClass addField(FieldSpec field) {
    fields.add(field);
    return this;
  }

  public FakeClass addAnnotation(Annotation2 a) {
    annotations.add(a);
    return this;
  }

  public final FakeClass withDefaultConstructor() {
    this.hasDefaultConstructor = true;
    return this;
  }

  public final FakeClass setPackageName(String packageName) {
    Objects.nonNull(packageName);
    this.packageName = packageName;
    return this;
  }

  public final Class<?> defineClass(InMemoryClassLoader classLoader) {
    // With these flags ASM computes stack sizes and frames itself, which is why the constructor
    // can pass zeros to `visitMaxs`.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    // Example: package "com.x" or "com.x." both give "com.x." plus the generated simple name,
    // while an empty package leaves the simple name alone.
    String className = packageName;
    if (!className.isEmpty() && !className.endsWith(".")) {
      className += ".";
    }
    className += this.className;

    // Emits a Java 8 class that extends `Object` with no interfaces; the internal name uses
    // slashes instead of dots.
    cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, className.replace('.', '/'),
        null, "java/lang/Object", new String[0]);
    annotations.forEach(a -> a.writeToClass(cw));

    if (hasDefaultConstructor) {
      // Without the flag the class is written with no constructor at all; with it, the constructor
      // only calls `Object`'s constructor on `this`.
      MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
      mv.visitCode();
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }

    fields.forEach(f -> f.writeToClass(cw));
    cw.visitEnd();

    // The dotted name is passed here, while the bytes carry the slash form.
    return classLoader.defineClassFromBytes(className, cw.toByteArray(), true);
  }

  @Override
  public String toString() {
    // Unlike `defineClass`, this text also adds Spring runner or extension annotations and an
    // empty test method, so it describes more than the loaded bytecode contains.
    StringBuilder sb = new StringBuilder();
    if (packageName != null && !packageName.isEmpty()) {
      sb.append("package ").append(packageName).append(";\n");
    }
    for (Annotation2 a : annotations) {
      sb.append(a).append('\n');
    }
    sb.append(
            new Annotation2("org.junit.runner.RunWith")
                .addParameter(
                    "value",
                    new AnnotationValue.ClassValue(
                        ClassName.fromQualifiedName(
                            "org.springframework.test.context.junit4.SpringRunner"))))
        .append(" // if JUnit 4\n");
    sb.append(
            new Annotation2("org.junit.jupiter.api.extension.ExtendWith")
                .addParameter(
                    "value",
                    new AnnotationValue.ClassValue(
                        ClassName.fromQualifiedName(
                            "org.springframework.test.context.junit.jupiter.SpringExtension"))))
        .append(" // if JUnit 5\n");
    sb.append("public class ").append(className).append(" {\n");
    for (FieldSpec f : fields) {
      sb.append("  ").append(f).append('\n');
    }
    if (hasDefaultConstructor) {
      sb.append("  public ").append(className).append("() {}\n");
    }
    sb.append("  ").append(new Annotation2("org.junit.Test")).append(" // if JUnit 4\n");
    sb.append("  ").append(new Annotation2("org.junit.jupiter.api.Test")).append(" // if JUnit 5\n");
    sb.append("  public void testSpringContextLoads() {}\n");
    sb.append("}\n");

    return sb.toString();
  }
}
