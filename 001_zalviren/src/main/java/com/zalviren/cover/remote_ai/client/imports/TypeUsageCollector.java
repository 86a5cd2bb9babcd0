/*
 * Walks one type declaration's syntax tree and gathers, in first-seen order, every simple type
 * node. It also builds a new simple type from each simple name, so variable and method identifiers
 * are gathered too.
 */
package com.zalviren.cover.remote_ai.client.imports;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TypeUsageCollector extends ASTVisitor {
  private final TypeDeclaration declaration;
  private final Set<Type> types = new LinkedHashSet<>();

  public TypeUsageCollector(TypeDeclaration declaration) {
    this.declaration = declaration;
  }

  /**
   * Each call walks the tree again into the same set and returns that set itself. Calling it twice
   * therefore adds more entries.
   */
  public final Set<Type> collect() {
    this.declaration.accept(this);
    return types;
  }

  @Override
  public final boolean visit(SimpleType node) {
    types.add(node);
    return super.visit(node);
  }

  @Override
  public final boolean visit(SimpleName node) {
    // A fresh node is built for every name, and nodes compare by identity, so a repeated name
    // yields repeated entries.
    types.add(node.getAST().newSimpleType(node.getAST().newName(node.getIdentifier())));
    return super.visit(node);
  }
}
