package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * What a test is generated into: the fields and annotations of the test class and the class it
 * extends, if any.
 */
public final class GenerationContext implements DeclaredFields {
  private final SortedSet<FieldDeclaration2> fields;
  private final List<Annotation2> classAnnotations;
  /** The class the test class extends; null when it extends none. */
  @Nullable private ClassName baseClassName;

  public GenerationContext() {
    this(new TreeSet<>(), new ArrayList<>(), null);
  }

  public GenerationContext(SortedSet<FieldDeclaration2> fields, List<Annotation2> classAnnotations,
      @Nullable ClassName baseClassName) {
    this.fields = new TreeSet<>(fields);
    this.classAnnotations = new ArrayList<>(classAnnotations);
    this.baseClassName = baseClassName;
  }

  /** A copy that can be changed without changing the original. */
  public GenerationContext(GenerationContext other) {
    this(other.fields, other.classAnnotations, other.baseClassName);
  }

  @Override
  public SortedSet<FieldDeclaration2> getDeclarations() {
    return fields;
  }

  public SortedSet<FieldDeclaration2> getDeclaredFields() {
    return fields;
  }

  public List<Annotation2> getClassAnnotations() {
    return classAnnotations;
  }

  public void addAnnotations(Collection<Annotation2> annotations) {
    classAnnotations.addAll(annotations);
  }

  /**
   * Declares a field of the test class. A field of that name that is already declared is kept and
   * returned.
   */
  public FieldDeclaration2 declareField(TypeDescriptor2 type, String name,
      List<Annotation2> annotations) {
    FieldDeclaration2 field = new FieldDeclaration2(type, name, annotations);
    Optional<FieldDeclaration2> existing = findField(field.getName());
    if (existing.isPresent()) {
      return existing.get();
    }
    fields.add(field);
    return field;
  }

  public Optional<FieldDeclaration2> findField(String name) {
    return fields.stream().filter(f -> f.getName().equals(name)).findFirst();
  }

  /** The class the test class extends. */
  public Optional<ClassName> getSuperclass() {
    return Optional.ofNullable(baseClassName);
  }

  public Optional<ClassName> getClassUnderTest() {
    return Optional.ofNullable(baseClassName);
  }

  public void setClassUnderTest(@Nullable ClassName name) {
    this.baseClassName = name;
  }

  /** The class whose setup runs before the steps: the class the test class extends. */
  public Optional<ClassName> findTestClassName() {
    return Optional.ofNullable(baseClassName);
  }

  /** Appends one line per part that is present, each starting with the indentation. */
  public void appendTo(StringBuilder out, String indentation, String newline) {
    if (baseClassName != null) {
      out.append("Extends: ").append(baseClassName).append(newline);
    }
    if (!classAnnotations.isEmpty()) {
      out.append("Class annotations:").append(newline);
      for (Annotation2 annotation : classAnnotations) {
        out.append(indentation).append(annotation).append(newline);
      }
    }
    if (!fields.isEmpty()) {
      out.append("Fields:").append(newline);
      for (FieldDeclaration2 field : fields) {
        out.append(indentation).append(field).append(newline);
      }
    }
  }
}
