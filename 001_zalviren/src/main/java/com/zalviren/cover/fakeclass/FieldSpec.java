/*
 * Describes one private field by name, JVM descriptor and optional constant value, plus its
 * annotations, for a generated class. `writeToClass` is package-private and is called while
 * `FakeClass` writes its bytecode, so annotations must be added before that point. `toString`
 * renders a Java-like declaration by parsing the constant value if present, otherwise the
 * descriptor, into a qualified class name.
 */
package com.zalviren.cover.fakeclass;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.tir.FieldDeclaration2;
import com.zalviren.tir.types.TypeTerms;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Models a private field with its annotations.
 */
public final class FieldSpec {

  private final String name;
  private final String descriptor;
  @Nullable private final String constantValue;
  private final List<Annotation2> annotations = new ArrayList<>();


  public FieldSpec(String name, String descriptor, @Nullable String value) {
    this.name = name;
    this.descriptor = descriptor;
    this.constantValue = value;
  }

  /**
   * Copies the model's name and type, then converts each of its annotations through
   * `Annotation2.fromModel`.
   */
  public static FieldSpec fromField(FieldDeclaration2 field) {
    FieldSpec f =
        new FieldSpec(
            field.getName(),
            TypeTerms.getDescription(field.getType()),
            TypeTerms.getDescriptor(field.getType()));
    field
        .getAnnotations()
        .stream()
        .map(Annotation2::fromModel)
        .forEach(f::addAnnotation);
    return f;

  }

  public final FieldSpec addAnnotationNamed(String annotationTypeName) {
    annotations.add(new Annotation2(annotationTypeName));
    return this;
  }

  public final FieldSpec addAnnotation(Annotation2 a) {
    annotations.add(a);
    return this;
  }

  /**
   * Defines field in given class.
   */
  final void writeToClass(ClassWriter cw) {
    // The field is always written as private, whatever the spec holds.
    int accessAttribute = Opcodes.ACC_PRIVATE;
    // A null constant value makes ASM write the field with no constant-value attribute.
    FieldVisitor fieldVisitor = cw.visitField(accessAttribute, name, descriptor, constantValue, null);
    annotations.forEach(a -> a.writeToField(fieldVisitor));
    fieldVisitor.visitEnd();
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    for (Annotation2 a : annotations) {
      sb.append(a).append(" ");
    }
    String qualifiedTypeName;
    // If the text cannot be parsed as a descriptor, the parser's `IllegalArgumentException` is
    // caught and the raw string is printed as the type.
    try {
      qualifiedTypeName =
          ClassName.fromDescriptor(constantValue != null ? constantValue : descriptor)
              .getQualifiedClassName();
    } catch (IllegalArgumentException e) {
      // Not a descriptor: use the raw value.
      qualifiedTypeName = constantValue != null ? constantValue : descriptor;
    }
    sb.append(qualifiedTypeName) // fully qualified class name
        .append(" ").append(name).append(";");
    return sb.toString();
  }
}
