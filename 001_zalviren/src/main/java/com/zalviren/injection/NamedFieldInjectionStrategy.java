/*
 * Builds fields for both the mock beans and the plain dependencies of a SpringMockBeanAttribute
 * and merges them into one list sorted by field name. Mock beans get the mock-bean annotation from
 * ScanStrategy, with a name member when the bean has a name. Dependencies reuse the parent's
 * autowired field creation. All names go into the inherited registry, so the inherited
 * createBeanReference resolves both kinds.
 */
package com.zalviren.injection;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.spring.SpringBeanSpec;
import com.zalviren.cover.spring.SpringMockBeanAttribute;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.translator.AstFactory;
import com.zalviren.translator.AstNodeFactory;
import com.zalviren.translator.TypeNameBuilder;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Responsible for creating the flavour of spring specific elements in the generated source code.
 * Extends `FieldInjectionStrategy` by re-using the field annotation handling, and adds fields for
 * mock beans whose annotation carries the bean name where one is given.
 */
public class NamedFieldInjectionStrategy extends FieldInjectionStrategy
    implements InjectionStrategy {
  public NamedFieldInjectionStrategy(Streams nameFactory) {
    super(nameFactory);
  }

  @Override
  public final List<FieldDeclaration> createFieldDeclarations(
      TypeNameBuilder typeNameBuilder, AST ast, Attribute attribute) {

    // Unlike the parent, this override requires a SpringMockBeanAttribute, and any other attribute
    // throws IllegalArgumentException.
    if (!(attribute instanceof SpringMockBeanAttribute)) {
      throw new IllegalArgumentException(
          NamedFieldInjectionStrategy.class
              + " should only be used in conjunction with "
              + SpringMockBeanAttribute.class
              + " attributes");
    }
    SpringMockBeanAttribute springMockBeanAttribute = (SpringMockBeanAttribute) attribute;

    AstFactory astFactory = new AstFactory(ast, typeNameBuilder, new AstNodeFactory(ast));
    Collection<SpringBeanSpec> beans = springMockBeanAttribute.getDependencies();
    // Both streams are sorted together, so mock and dependency fields interleave by name: a mock
    // named accountRepo comes before an autowired orderService.
    return Stream.concat(
        springMockBeanAttribute.getMockBeans().stream()
            .map(
                dep -> {
                  String name = registry.register(dep, nameFactory);
                  FieldDeclaration field;
                  // A named mock bean needs an annotation with a member value, so the field is
                  // built bare and a NormalAnnotation with its name member set to the bean name is
                  // attached by hand. An unnamed bean takes the annotated-field shortcut.
                  if (dep.beanName != null) {
                    field = astFactory.createField(dep.type, name);
                    NormalAnnotation annotation =
                        astFactory.createAnnotation(ScanStrategy.INSTANCE.getMockBean());
                    astFactory.addMemberValue(
                        annotation, "name", new AnnotationValue.StringValue(dep.beanName));
                    // Inserting at index 0 puts the annotation ahead of any modifiers already on
                    // the field.
                    field.modifiers().add(0, annotation);
                  } else {
                    field =
                        astFactory.createAnnotatedField(
                            dep.type, name, ScanStrategy.INSTANCE.getMockBean());
                  }
                  return Pair.of(name, field);
                }),
        beans.stream()
            .map(dep -> createField(astFactory, dep)))
        .sorted(Comparator.comparing(Pair::getFirst))
        .map(Pair::getSecond)
        .collect(Collectors.toList());
  }
}
