/*
 * Walks a parsed compilation unit and records a ClassName for every class, interface and enum
 * declaration it reaches, nested and local ones included. Each name is linked to the ClassName of
 * its enclosing type. SourceIndex uses the result to cache one unit under all the types it
 * declares.
 */
package com.zalviren.cover.remote_ai.client.prompt;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclarationStatement;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the names of the classes and enums declared in a compilation unit.
 */
public final class TypeCollector extends ASTVisitor {
  /**
   * Insertion-ordered, so names come out in visiting order, with outer types before their members.
   */
  private final Set<ClassName> types = new LinkedHashSet<>();
  private final CompilationUnit unit;
  private final String packageName;

  /**
   * Constructs a type collector for a single compilation unit
   *
   * @param unit the compilation unit
   */
  public TypeCollector(CompilationUnit unit) {
    this.unit = unit;
    // A unit without a package declaration uses the empty package name.
    this.packageName =
        unit.getPackage() == null ? "" : unit.getPackage().getName().getFullyQualifiedName();
  }

  public final Set<ClassName> collect() {
    // Each call walks the unit again into the same set and returns that set itself, not a copy.
    unit.accept(this);
    return types;
  }

  @Override
  public final boolean visit(AnnotationTypeDeclaration node) {
    // Annotation types are visited but not recorded.
    return super.visit(node);
  }

  @Override
  public final boolean visit(AnonymousClassDeclaration node) {
    return super.visit(node);
  }

  @Override
  public final boolean visit(EnumDeclaration node) {
    types.add(enclosingTypeOf(node));
    return super.visit(node);
  }

  @Override
  public final boolean visit(TypeDeclaration node) {
    types.add(enclosingTypeOf(node));
    return super.visit(node);
  }

  @Override
  public final boolean visit(TypeDeclarationStatement node) {
    return super.visit(node);
  }

  private ClassName enclosingTypeOf(ASTNode node) {
    while (node != null) {
      if (node instanceof AbstractTypeDeclaration) {
        // Example: in package a, enum E nested in class Outer yields ClassName(a, ClassName(a,
        // null, Outer), E), with the outer part found by recursing on the parent.
        return new ClassName(
            packageName,
            enclosingTypeOf(node.getParent()),
            ((AbstractTypeDeclaration) node).getName().getIdentifier());
      }
      node = node.getParent();
    }
    // Reached only after walking past the unit root, which gives a top-level type a null enclosing
    // type.
    return null;
  }
}
