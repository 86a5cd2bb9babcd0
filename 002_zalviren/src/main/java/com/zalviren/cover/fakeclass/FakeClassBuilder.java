package com.zalviren.cover.fakeclass;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.project.ProjectRoot;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.tir.AnnotationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class to build a fake class.
 * Builder pattern to construct each part of the fake class before writing out the class with
 * ASM.
 */
public class FakeClassBuilder {

  private final String className;
  private final List<FieldBuilder> fields = new ArrayList<>();
  private final List<AnnotationBuilder> classAnnotations = new ArrayList<>();
  // By default, no package and no default constructor.
  private String packageName = "";
  /**
   * False means no constructor is emitted at all, so the class cannot be instantiated with new.
   */
  private boolean hasDefaultConstructor;

  /**
   * The counter is static and shared by all builders, so numbers keep increasing across instances;
   * for example the first three builders give DiffblueFakeClass0, 1 and 2.
   */
  public FakeClassBuilder() {
    // Number each fake class so that the class names are unique.
    this.className = "DiffblueFakeClass" + counter++;
  }

  /**
   * Add a field to the class.
   *
   * @param fieldBuilder with the field name, class with annotations.
   * @return the builder itself to support chaining of other method calls
   */
  public FakeClassBuilder addField(FieldBuilder fieldBuilder) {
    this.fields.add(fieldBuilder);
    return this;
  }

  /**
   * Add a class-level annotation to the fake class.
   *
   * @param annotation the annotation to add.
   * @return the builder itself to support chaining of other method calls
   */
  public FakeClassBuilder addClassAnnotation (AnnotationBuilder annotation) {
    this.classAnnotations.add(annotation);
    return this;
  }

  /**
   * Add a default constructor to allow frameworks such as Springboot to instantiate the class.
   *
   * @return the builder itself to support chaining of other method calls
   */
  public final FakeClassBuilder withDefaultConstructor() {
    this.hasDefaultConstructor = true;
    return this;
  }

  /**
   * Set the package name for the fake class.
   *
   * @param packageName name of the package to place this class inside.
   * @return the builder itself to support chaining of other method calls
   */
  public final FakeClassBuilder inPackage(String packageName) {
    Objects.nonNull(packageName);
    this.packageName = packageName;
    return this;
  }

  /**
   * Incremented once per constructed builder, whether or not the class is ever defined.
   */
  private static long counter;

  /**
   * Write out the fake class with class annotations using the ASM library.
   */
  public final Class<?> defineClass(ProjectRoot projectRoot) {
    // With COMPUTE_FRAMES and COMPUTE_MAXS, ASM works out stack map frames and stack sizes, so the
    // constructor's visitMaxs arguments are ignored.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);

    // Adds a dot only when needed: "com.foo" and "com.foo." both give
    // "com.foo.DiffblueFakeClass0", and an empty package gives just "DiffblueFakeClass0".
    String fullClassName =
        this.packageName.isEmpty() || this.packageName.endsWith(".")
            ? this.packageName + this.className
            : this.packageName + '.' + this.className;

    // Java 8 class format, public, extending Object with no interfaces.
    cw.visit(
        Opcodes.V1_8,
        Opcodes.ACC_PUBLIC + Opcodes.ACC_SUPER,
        // Replace . with / for correct Java reflection naming.
        fullClassName.replace('.', '/'),
        null,
        "java/lang/Object",
        new String[0]);
    // Add class annotations
    this.classAnnotations.forEach(annotation -> annotation.write(cw));

    // add a public no-arg constructor
    if (hasDefaultConstructor) {
      // The constructor must call Object's constructor on "this" (local 0) before returning, or
      // the class fails verification when it is loaded.
      MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
      mv.visitCode();
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(0, 0); // Automatically computed because of ClassWriter as first parameter
      mv.visitEnd();
    }

    // Add fields with annotations
    this.fields.forEach(fieldBuilder -> fieldBuilder.write(cw));
    // Closes the class before toByteArray reads the finished bytes.
    cw.visitEnd();

    // The dotted name is passed here, while the internal slash form is used only inside the
    // bytecode.
    return projectRoot.defineClass(fullClassName, cw.toByteArray(), true);
  }

  /**
   * Print fakeClass with annotations.
   *
   * @return A string representation of the fake class.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Prints a package line only for a non-empty package.
    if (this.packageName != null && !this.packageName.isEmpty()) {
      builder.append("package ").append(this.packageName).append(";").append("\n");
    }

    // Add class annotations
    for (AnnotationBuilder annotationBuilder : this.classAnnotations) {
      builder.append(annotationBuilder).append('\n');
    }

    // Add annotations needed to run the test for JUnit 4 and JUnit 5
    builder
        .append(
            new AnnotationBuilder("org.junit.runner.RunWith")
                .addParameter(
                    "value",
                    new AnnotationValue.ClassValue(
                        ClassName.of("org.springframework.test.context.junit4.SpringRunner"))))
        .append(" // if JUnit 4")
        .append('\n');

    builder
        .append(
            new AnnotationBuilder("org.junit.jupiter.api.extension.ExtendWith")
                .addParameter(
                    "value",
                    new AnnotationValue.ClassValue(
                        ClassName.of(
                            "org.springframework.test.context.junit.jupiter.SpringExtension"))))
        .append(" // if JUnit 5")
        .append('\n');

    // Add fields with annotations and the default constructor
    builder.append("public class ").append(this.className).append(" {").append('\n');
    for (FieldBuilder fieldBuilder : this.fields) {
      builder.append("  ").append(fieldBuilder).append('\n');
    }

    if (hasDefaultConstructor) {
      builder.append("  public ").append(this.className).append("() {}").append('\n');
    }

    builder
        .append("  ")
        .append(new AnnotationBuilder("org.junit.Test"))
        .append(" // if JUnit 4")
        .append('\n');

    builder
        .append("  ")
        .append(new AnnotationBuilder("org.junit.jupiter.api.Test"))
        .append(" // if JUnit 5")
        .append('\n');

    builder.append("  public void testSpringContextLoads() {}").append('\n');
    builder.append("}").append('\n');

    return builder.toString();
  }
}
