/*
 * Strategy for plain dependency injection, where no Spring elements are generated: it adds no
 * fields and no type-level nodes, and it cannot produce bean references.
 */
package com.zalviren.injection;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.translator.AnnotationBuilder;
import com.zalviren.translator.TypeNameBuilder;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public final class PlainInjectionStrategy implements InjectionStrategy {
  @Override
  public final List<FieldDeclaration> createFieldDeclarations(
      TypeNameBuilder typeNameBuilder, AST ast, Attribute attribute) {
    // Returns an empty list for every attribute, whatever its type.
    return Collections.emptyList();
  }

  @Override
  public final List<ASTNode> createTypeNodes(
      AnnotationBuilder annotationBuilder, AST ast, Attribute attribute) {
    return Collections.emptyList();
  }

  @Override
  public final Expression createBeanReference(
      AST ast, TypeDescriptor2 beanType, @Nullable String beanName) {
    // With no bean fields to refer to, every request for a bean reference fails with
    // IllegalArgumentException, so callers must not ask for beans under this strategy.
    throw new IllegalArgumentException(
        "Cannot get Bean in a plain dependency injection case");
  }
}
