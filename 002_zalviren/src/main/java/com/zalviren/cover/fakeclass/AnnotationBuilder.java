package com.zalviren.cover.fakeclass;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.types.SpringClasses;
import com.zalviren.shaded.org.objectweb.asm.AnnotationVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.tir.AnnotationInfo;
import com.zalviren.tir.AnnotationValue;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A builder class to write an annotation with name and parameters.
 */
public class AnnotationBuilder {
  /**
   * Shared singleton; the static block below uses it only to resolve types, and its results are
   * discarded.
   */
  private static final SpringClasses typeSystem = SpringClasses.instance;
  private String typeDescriptor;
  /**
   * TreeMap keeps parameters sorted by name, so written bytecode and toString output do not depend
   * on the order parameters were added.
   */
  private Map<String, AnnotationValue> parameters = new TreeMap<>();

  // Resolve the Spring annotation types when the class is loaded.
  static {
    typeSystem.getContextConfiguration().getTypeDescriptor();
    typeSystem.getDataJpaTest().getTypeDescriptor();
    typeSystem.getEntityScan().getTypeDescriptor();
    typeSystem.getEnableAutoConfiguration().getTypeDescriptor();
    typeSystem.getEnableConfigurationProperties().getTypeDescriptor();
    typeSystem.getPropertySource().getTypeDescriptor();
    typeSystem.getWebAppConfiguration().getTypeDescriptor();
  }

  public AnnotationBuilder(String typeDescriptor) {
    this.typeDescriptor = typeDescriptor;
  }

  /**
   * Add an annotation parameter.
   * @param name annotation parameter name
   * @param value annotation parameter value
   * @return the builder to support chaining multiple parameters after the constructor
   */
  public final AnnotationBuilder addParameter(String name, AnnotationValue value) {
    // Keeps the later value if the same name is added twice.
    AnnotationValue oldValue = this.parameters.put(name, value);
    // Only checked when assertions are enabled; otherwise the duplicate silently replaces the
    // earlier value.
    assert Objects.isNull(oldValue)
        : "Duplicate annotation parameter with name " + name;
    return this;
  }

  /**
   * Copies an annotation model into a builder. The model's values come from a map, so parameter
   * names cannot repeat.
   */
  public static AnnotationBuilder fromAnnotation(AnnotationInfo annotation) {
    Optional<ClassName> className = annotation.getType().getClassName();
    // Rejects annotation types without a class name instead of writing a descriptor that is not a
    // class.
    if (!className.isPresent()) {
      throw new IllegalArgumentException("Annotation should be test-framework independent");
    }
    AnnotationBuilder builder = new AnnotationBuilder(className.get().getTypeDescriptor());
    for (Map.Entry<String, AnnotationValue> value : annotation.values().entrySet()) {
      builder.addParameter(value.getKey(), value.getValue());
    }
    return builder;
  }

  /**
   * Write the annotation and parameters using the AnnotationVisitor interface of the ASM library.
   *
   * @param writer writer on which the annotation is added
   */
  final void write(ClassWriter writer) {
    // The true flag marks the annotation as runtime-visible, so it can be read through reflection
    // once the class is defined.
    AnnotationVisitor av = writer.visitAnnotation(typeDescriptor, true);
    this.parameters.forEach(
        (annotationParameterName, parameterValue) ->
            parameterValue.write(annotationParameterName, av));
    // Ends the annotation after all parameters, which must be written between visitAnnotation and
    // visitEnd.
    av.visitEnd();
  }

  /**
   * Write the annotation and parameters using the AnnotationVisitor interface of the ASM library.
   *
   * @param fieldVisitor visitor on which the annotation is added
   */
  final void write(FieldVisitor fieldVisitor) {
    // Same as the class-level write, but attaches the annotation to a field.
    AnnotationVisitor av = fieldVisitor.visitAnnotation(typeDescriptor, true);
    this.parameters.forEach(
        (annotationParameterName, parameterValue) ->
            parameterValue.write(annotationParameterName, av)
    );
    av.visitEnd();
  }

  /**
   * Print annotation.
   *
   * @return A string representation of the annotation.
   */
  @Override
  public String toString() {
    // Fall back to the raw descriptor if it cannot be turned into a qualified class name.
    String qualifiedClassName;
    try {
      qualifiedClassName = ClassName.fromDescriptor(typeDescriptor).getQualifiedClassName();
    } catch (IllegalArgumentException e) {
      qualifiedClassName = typeDescriptor;
    }
    StringBuilder builder = new StringBuilder("@" + qualifiedClassName);
    // Parameters print as "name = value", comma-separated in parentheses, in sorted name order; an
    // annotation without parameters prints with no parentheses.
    if (!this.parameters.isEmpty()) {
      builder.append(
          this.parameters
              .entrySet()
              .stream()
              .map(e -> e.getKey() + " = " + e.getValue().describe())
              .collect(Collectors.joining(", ", "(", ")")));
    }
    return builder.toString();
  }

  private static AnnotationValue.StringValue stringValue(String value) {
    return new AnnotationValue.StringValue(value);
  }
}
