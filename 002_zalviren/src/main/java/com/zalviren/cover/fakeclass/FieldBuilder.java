package com.zalviren.cover.fakeclass;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.tir.FieldInfo;
import com.zalviren.tir.types.TypeInfoFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A builder class to write a field with class annotations.
 * For example: @AnnotationName(key=value) Class fieldName;
 */
public final class FieldBuilder {
  private final String name;
  private final List<AnnotationBuilder> annotations = new ArrayList<>();
  private final String descriptor;
  /**
   * Null when the field type needs no generic signature; then only the descriptor describes the
   * type.
   */
  @Nullable private final String signature;

  public FieldBuilder(String name, String descriptor, @Nullable String signature) {
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
  }

  /**
   * Takes both descriptor and signature from the same field type, and keeps the field's
   * annotations in their original order.
   */
  public static FieldBuilder fromField(FieldInfo field) {
    FieldBuilder fieldBuilder =
        new FieldBuilder(
            field.getName(),
            TypeInfoFactory.toDescriptor(field.getDescriptor()),
            TypeInfoFactory.toSignature(field.getDescriptor()));
    field
        .getAnnotations()
        .stream()
        .map(AnnotationBuilder::fromAnnotation)
        .forEach(fieldBuilder::addAnnotation);
    return fieldBuilder;
  }

  /**
   * Add a class annotation for this field.
   * @return the builder to support chaining of other method calls like {@link FieldBuilder#addAnnotation(String)}.
   */
  public final FieldBuilder addAnnotation(String annotationTypeDesc) {
    // The annotation gets no parameters; use the other overload for annotations with values.
    this.annotations.add(new AnnotationBuilder(annotationTypeDesc));
    return this;
  }

  /**
   * Add annotation to the field.
   *
   * @param annotation the annotation to add
   * @return the field builder to support chaining of other method calls
   */
  public final FieldBuilder addAnnotation(AnnotationBuilder annotation) {
    this.annotations.add(annotation);
    return this;
  }

  /**
   * Write the private field and its annotations using the ASM library.
   *
   * @param writer writer on which the field is added
   */
  final void write(ClassWriter writer) {
    // Every field is private and has no constant initial value (the final null). Annotations must
    // be added before visitEnd.
    FieldVisitor fv = writer.visitField(Opcodes.ACC_PRIVATE, name, descriptor, signature, null);
    this.annotations.forEach(annotation -> annotation.write(fv));
    fv.visitEnd();
  }

  /**
   * Print field with annotations.
   *
   * @return A string representation of the field.
   */
  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    // Each annotation is followed by a space, so the result reads like "@A @B Type name;".
    for (AnnotationBuilder annotationBuilder : this.annotations) {
      builder.append(annotationBuilder).append(" ");
    }
    // Fall back to the raw signature or descriptor if it cannot be turned into a qualified name.
    String qualifiedClassName;
    try {
      // The signature is preferred because it includes generic type arguments that the plain
      // descriptor lacks.
      qualifiedClassName =
          ClassName.fromDescriptor(signature != null ? signature : descriptor)
              .getQualifiedClassName();
    } catch (IllegalArgumentException e) {
      qualifiedClassName = signature != null ? signature : descriptor;
    }
    builder.append(qualifiedClassName).append(" ").append(name).append(";");
    return builder.toString();
  }
}
