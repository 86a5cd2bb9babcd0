package com.zalviren.cover.refactoring.recipes;

import javax.annotation.Nullable;

import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;

/**
 * Adds a public getter for a named field to a named class. The getter is named "get" followed by
 * the field name with its first letter in upper case and returns the field's declared type. It goes
 * after the last member of the class and is formatted in the source's style (the host detects it).
 */
public class AddGetterVisitor<P> extends JavaIsoVisitor<P> {

  private final String className;
  private final String fieldName;

  public AddGetterVisitor(String className, String fieldName) {
    this.className = className;
    this.fieldName = fieldName;
  }

  @Override
  public J.ClassDeclaration visitClassDeclaration(final J.ClassDeclaration classDecl, final P p) {
    final J.ClassDeclaration visited = super.visitClassDeclaration(classDecl, p);
    if (!ChangeFieldAccessLevelVisitor.matchesClass(visited.getType(), className)) {
      return visited;
    }
    final J.VariableDeclarations field = findField(visited);
    if (field == null || field.getTypeExpression() == null) {
      return visited;
    }
    final String getterName =
        "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    // The recipe runs again until nothing changes, so a getter added before is not added twice.
    if (hasMethod(visited, getterName)) {
      return visited;
    }
    final String returnType = field.getTypeExpression().printTrimmed(getCursor());
    final JavaTemplate getter = JavaTemplate.builder(this::getCursor,
        "public " + returnType + " " + getterName + "() {\n return " + fieldName + ";\n}").build();
    return visited.withTemplate(getter, visited.getBody().getCoordinates().lastStatement());
  }

  /**
   * The field declaration of the class body that declares the field, or null.
   */
  @Nullable
  private J.VariableDeclarations findField(final J.ClassDeclaration classDecl) {
    for (final Statement statement : classDecl.getBody().getStatements()) {
      if (statement instanceof J.VariableDeclarations
          && ((J.VariableDeclarations) statement).getVariables().stream()
              .anyMatch(variable -> variable.getSimpleName().equals(fieldName))) {
        return (J.VariableDeclarations) statement;
      }
    }
    return null;
  }

  private static boolean hasMethod(final J.ClassDeclaration classDecl, final String methodName) {
    return classDecl.getBody().getStatements().stream().anyMatch(statement ->
        statement instanceof J.MethodDeclaration
            && ((J.MethodDeclaration) statement).getSimpleName().equals(methodName));
  }

}
