/*
 * Collects class, interface and enum declarations from a JDT syntax tree into a caller-owned list,
 * appending each in the order the visitor meets it.
 */
package com.zalviren.cover.jvmdependant;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.List;

public class ClassFinderVisitor extends ASTVisitor {
  private final List<AbstractTypeDeclaration> classes;
  private final boolean includeInnerClasses;

  public ClassFinderVisitor(
      final List<AbstractTypeDeclaration> classes, final boolean includeInnerClasses) {
    this.classes = classes;
    this.includeInnerClasses = includeInnerClasses;
  }

  @Override
  public boolean visit(final TypeDeclaration node) {
    classes.add(node);
    // Returning true makes the visitor descend into this type's body, so nested types are added
    // too; false stops at the outer declaration.
    return includeInnerClasses;
  }

  @Override
  public boolean visit(EnumDeclaration node) {
    classes.add(node);
    return includeInnerClasses;
  }
}
