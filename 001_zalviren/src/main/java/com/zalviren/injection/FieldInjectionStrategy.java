/*
 * Builds test-class fields for Spring bean dependencies, each annotated with the autowiring
 * annotation from ScanStrategy, and builds the class-level annotations a SpringTestAttribute asks
 * for. Each field name is stored in the registry when the field is created. createBeanReference
 * later maps a bean type and optional name back to that field name, so fields must be created on
 * the same instance first. Fields are returned sorted by name.
 */
package com.zalviren.injection;

import com.zalviren.cover.commons.adt.AccessibleClassFilter;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.spring.SpringBeanSpec;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.cover.spring.SpringTestAttribute;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.translator.AnnotationBuilder;
import com.zalviren.translator.AstFactory;
import com.zalviren.translator.AstNodeFactory;
import com.zalviren.translator.TypeNameBuilder;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Injection strategy that defines getting a bean using annotated fields. */
public class FieldInjectionStrategy implements InjectionStrategy {
  /**
   * Protected so that names registered by subclass field-creating code can also be resolved by
   * createBeanReference.
   */
  protected final NameRegistry registry = new NameRegistry();
  protected final Streams nameFactory;

  public FieldInjectionStrategy(Streams nameFactory) {
    this.nameFactory = nameFactory;
  }

  /**
   * Both public methods narrow the attribute through this check, so an Attribute of any other type
   * is rejected with IllegalArgumentException rather than ignored.
   */
  private static SpringTestAttribute castAttributes(Attribute attribute) {
    if (!(attribute instanceof SpringTestAttribute)) {
      throw new IllegalArgumentException(
          FieldInjectionStrategy.class
              + " should only be used in conjunction with "
              + SpringMockBeanAttribute.class
              + " attributes");
    }
    return (SpringTestAttribute) attribute;
  }

  @Override
  public List<FieldDeclaration> createFieldDeclarations(
      TypeNameBuilder typeNameBuilder, AST ast, Attribute attribute) {

    SpringTestAttribute springTestAttribute = castAttributes(attribute);

    AstFactory astFactory = new AstFactory(ast, typeNameBuilder, new AstNodeFactory(ast));
    Collection<SpringBeanSpec> beans = springTestAttribute.getDependencies();
    // Sorting on the registered name makes the output order independent of the order of the
    // dependency collection: types OrderService and AccountRepo yield accountRepo before
    // orderService.
    return beans.stream()
        .map(dep -> createField(astFactory, dep))
        .sorted(Comparator.comparing(Pair::getFirst))
        .map(Pair::getSecond)
        .collect(Collectors.toList());
  }

  /**
   * Registers the dependency and then builds its field, returning the name alongside the field so
   * callers can sort on it before discarding it.
   */
  protected final Pair<String, FieldDeclaration> createField(
      AstFactory astFactory, SpringBeanSpec dep) {
    String name = registry.register(dep, nameFactory);
    return Pair.of(
        name, astFactory.createAnnotatedField(dep.type, name, ScanStrategy.INSTANCE.getAutowired()));
  }

  @Override
  public final List<ASTNode> createTypeNodes(
      AnnotationBuilder annotationBuilder, AST ast, Attribute attribute) {
    SpringTestAttribute springTestAttribute = castAttributes(attribute);
    // Each customizer, built from an empty set, is converted by the AnnotationBuilder and then
    // flattened through AccessibleClassFilter.streamOf into the returned node list.
    return springTestAttribute.buildCustomizers(Collections.emptySet()).stream()
        .map(
            nonTestClassAnnotation ->
                annotationBuilder.toAnnotation(nonTestClassAnnotation, ast))
        .flatMap(AccessibleClassFilter::streamOf)
        .collect(Collectors.toList());
  }

  @Override
  public final Expression createBeanReference(
      AST ast, TypeDescriptor2 beanType, @Nullable String beanName) {
    // Looks up the same SpringBeanSpec key that register stored, so a type and name pair that was
    // never registered yields null, which the assert reports only when assertions are enabled.
    String fieldName = registry.lookup(beanType, beanName);
    assert fieldName != null
        : MessageFormat.format(
        "Unexpected null field name for bean type {0} and name {1}",
        beanType, beanName);
    return ast.newSimpleName(fieldName);
  }
}
