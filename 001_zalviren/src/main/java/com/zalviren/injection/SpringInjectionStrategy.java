/*
 * Generates Mockito-style test fields and the class runner annotation. Elements of a
 * MockitoAttribute become fields with the mock annotation, and its inject-mocks entries become
 * fields with the inject-mocks annotation, all sorted by registered name. The type node is a
 * run-with annotation whose class literal is chosen from the JUnit settings. Field names are kept
 * in this instance's own registry, which createBeanReference reads, so fields must be created
 * first.
 */
package com.zalviren.injection;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.cover.mockito.MockitoFramework;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.SpringTestAnnotation;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.translator.AnnotationBuilder;
import com.zalviren.translator.AstFactory;
import com.zalviren.translator.AstNodeFactory;
import com.zalviren.translator.TypeNameBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Creates fields annotated with the mocking annotations, named after their types, and the runner
 * annotation of the test class.
 */
public final class SpringInjectionStrategy implements InjectionStrategy {
  private final NameRegistry registry = new NameRegistry();
  private final Streams nameFactory;

  public SpringInjectionStrategy(Streams nameFactory) {
    this.nameFactory = nameFactory;
  }

  @Override
  public final List<FieldDeclaration> createFieldDeclarations(
      TypeNameBuilder typeNameBuilder, AST ast, Attribute attribute) {
    // Attributes other than MockitoAttribute produce null rather than an empty list.
    if (!(attribute instanceof MockitoAttribute)) {
      return null;
    }
    MockitoAttribute attr = (MockitoAttribute) attribute;
    AstFactory astFactory = new AstFactory(ast, typeNameBuilder, new AstNodeFactory(ast));
    return Stream.concat(
        attr.getElements().stream()
            .map(dep -> createField(astFactory, dep, MockitoFramework.MOCK_ANNOTATION)),
        attr.getInjectMocks().stream()
            .map(dep -> createField(astFactory, dep, MockitoFramework.INJECT_MOCKS_ANNOTATION)))
        .sorted(Comparator.comparing(Pair::getFirst))
        .map(Pair::getSecond)
        .collect(Collectors.toList());
  }

  /**
   * Registers the dependency's name and then builds the field with the given annotation, keeping
   * the name in the pair for sorting.
   */
  private Pair<String, FieldDeclaration> createField(
      AstFactory astFactory, BeanReference dep, ClassName annotation) {
    String name = registry.register(dep, nameFactory);
    return Pair.of(name, astFactory.createAnnotatedField(dep.type, name, annotation));
  }

  @Override
  public final List<ASTNode> createTypeNodes(
      AnnotationBuilder annotationBuilder, AST ast, Attribute attribute) {
    // The attribute is not consulted here; the annotation depends only on the builder's settings.
    SingleMemberAnnotation runWith = ast.newSingleMemberAnnotation();
    runWith.setTypeName(
        annotationBuilder.toTypeName(SpringTestAnnotation.RUN_WITH_SPRINGRUNNER));
    TypeLiteral runnerLiteral = ast.newTypeLiteral();
    final ClassName jUnitRunnerClass;
    // JUnit4point7to12 and JUnit4point13 both select the Mockito JUnit runner, JUnitJupiter5
    // selects the Mockito Jupiter extension, and any other settings value throws AssertionError.
    switch (annotationBuilder.getSettings()) {
      case JUnit4point7to12:
      case JUnit4point13:
        jUnitRunnerClass = MockitoFramework.MOCKITO_JUNIT_RUNNER;
        break;
      case JUnitJupiter5:
        jUnitRunnerClass = MockitoFramework.MOCKITO_JUNIT_JUPITER_EXTENSION;
        break;
      default:
        throw new AssertionError("This line should be unreachable");
    }
    // The chosen class is written as a qualified type name inside a type literal, which becomes
    // the single value of the run-with annotation.
    runnerLiteral.setType(
        ast.newSimpleType(
            annotationBuilder.expressionBuilder.qualifiedTypeName(jUnitRunnerClass)));
    runWith.setValue(runnerLiteral);
    return Collections.singletonList(runWith);
  }

  @Override
  public final Expression createBeanReference(
      AST ast, TypeDescriptor2 beanType, @Nullable String beanName) {
    // Resolves through this instance's registry only, so names registered by another strategy
    // instance are not found here.
    return ast.newSimpleName(registry.lookup(beanType, beanName));
  }
}
