package com.zalviren.injection;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.translator.AnnotationBuilder;
import com.zalviren.translator.TypeNameBuilder;

import java.util.List;

import javax.annotation.Nullable;

/** Responsible for creating the flavour of spring specific elements in the generated source code. */
public interface InjectionStrategy {
  /**
   * Strategies that support bean references register field names here, so this must run before
   * createBeanReference asks for the same bean.
   */
  List<FieldDeclaration> createFieldDeclarations(
      TypeNameBuilder typeNameBuilder, AST ast, Attribute attribute);

  /**
   * Nodes placed on the test class itself, such as runner or configuration annotations, for the
   * given attribute.
   */
  List<ASTNode> createTypeNodes(AnnotationBuilder annotationBuilder, AST ast, Attribute attribute);

  /**
   * Create an access to the requested bean, eg. a field which has been annotated and created with
   * the `createFieldDeclarations` method.
   *
   * @param ast current code AST
   * @param beanType type of the requested bean
   * @param beanName optional name of the bean
   * @return the bean accessor expression
   */
  Expression createBeanReference(AST ast, TypeDescriptor2 beanType, @Nullable String beanName);
}
