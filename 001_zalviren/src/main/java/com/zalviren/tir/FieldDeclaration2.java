/*
 * Describes a field: its declaring class, type, normalized name and annotations. Identity rests on
 * the name alone, since equals, hashCode and compareTo all use it. In a sorted set, two
 * declarations with the same name but different types therefore count as one, and entries are
 * ordered by name. The of factory derives a name from the type's name and passes it through a
 * Streams instance before constructing.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.Identifiers;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Java field with methods for comparison.
 */
public final class FieldDeclaration2 implements Comparable<FieldDeclaration2> {

  private final ClassTypeTerm declaringClass;
  private final TypeDescriptor2 type;
  private final String name;
  private final List<Annotation2> annotations;

  public FieldDeclaration2(
      final TypeDescriptor2 type,
      final String name,
      final List<Annotation2> annotations) {
    // The declaring class is not a parameter; each declaration takes whatever
    // TestClassForwardDeclaration.classInfo holds when it is constructed.
    this.declaringClass = TestClassForwardDeclaration.classInfo;
    this.type = type;
    // The name is normalized here, so getName, equality and ordering all see the normalized form.
    this.name = Identifiers.normalize(name);
    // Null annotations fail at once; pass an empty list for a field with no annotations.
    this.annotations = Objects.requireNonNull(annotations, "annotations");
  }

  public final ClassTypeTerm getDeclaringClass() {
    return declaringClass;
  }

  public final TypeDescriptor2 getType() {
    return type;
  }

  public final String getName() {
    return name;
  }

  public final List<Annotation2> getAnnotations() {
    return annotations;
  }

  public final boolean hasAnnotation(final SpringTestAnnotation kind) {
    return Annotation2.hasAnnotation(annotations, kind);
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("FieldDeclaration{")
        .append("declaringClass=")
        .append(declaringClass)
        .append(", ")
        .append("type=")
        .append(type)
        .append(", ")
        .append("name='")
        .append(name)
        .append("', ")
        .append("annotations=")
        .append(annotations)
        .append('}');
    return sb.toString();
  }

  @Override
  public final int hashCode() {
    return name.hashCode();
  }

  @Override
  public final boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    FieldDeclaration2 other = (FieldDeclaration2) obj;
    return name.equals(other.name);
  }

  public static FieldDeclaration2 of(
      final TypeDescriptor2 type,
      final Streams uniqueNameStreams,
      final Annotation2... annotations) {
    // The candidate is the type name converted to field-name form, and it is passed through
    // uniqueNameStreams.unique before use.
    final String fieldName =
        uniqueNameStreams.unique(Identifiers.toFieldName(TypeTerms.getTypeName(type)));
    return new FieldDeclaration2(type, fieldName, Arrays.asList(annotations));
  }

  @Override
  public final int compareTo(final FieldDeclaration2 o) {
    return this.name.compareTo(o.name);
  }
}
