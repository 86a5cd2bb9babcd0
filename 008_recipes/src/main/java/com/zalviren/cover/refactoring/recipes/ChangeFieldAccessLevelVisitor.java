/*
 * Visitor that rewrites the access modifiers of a named field in a named class. For each variable
 * declaration inside the matching class, it checks whether the wanted access level already holds.
 * If not, it drops any public, protected or private modifier, inserts the new one first when one
 * is given, and reformats the declaration. A null access modifier stands for package-private.
 */
package com.zalviren.cover.refactoring.recipes;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.openrewrite.Cursor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;

public class ChangeFieldAccessLevelVisitor<P> extends JavaIsoVisitor<P> {

  /**
   * Only these three count as access modifiers; static, final and the others are kept as they are.
   */
  private static final Collection<J.Modifier.Type> EXPLICIT_MODIFIERS =
      Arrays.asList(J.Modifier.Type.Public, J.Modifier.Type.Protected, J.Modifier.Type.Private);

  private final String className;
  private final String fieldName;
  /**
   * Null means package-private, that is, no explicit access modifier at all.
   */
  @Nullable
  private final J.Modifier.Type accessModifier;

  public ChangeFieldAccessLevelVisitor(String className, String fieldName, @Nullable J.Modifier.Type accessModifier) {
    this.className = className;
    this.fieldName = fieldName;
    this.accessModifier = accessModifier;
  }

  @Override
  public J.VariableDeclarations visitVariableDeclarations(final J.VariableDeclarations multiVariable, final P p) {
    // Throws when the declaration has no enclosing class.
    final J.ClassDeclaration enclosingClass = getCursor().firstEnclosingOrThrow(J.ClassDeclaration.class);
    if (!matchesClass(enclosingClass.getType(), className)) {
      return multiVariable;
    }
    // Returning early when the level already holds leaves the tree unchanged, so no edit is
    // reported.
    if (matchesAccessModifier(multiVariable.getModifiers())) {
      return multiVariable;
    }
    if (multiVariable.getVariables().isEmpty()) {
      return multiVariable;
    }
    // For a declaration like "int a, b;", the whole declaration changes when any one of its names
    // matches.
    if (multiVariable.getVariables().stream().anyMatch(variable ->
        isField(getCursor()) && variable.getSimpleName().equals(fieldName))) {
      // The new modifier is built with a single space prefix, and auto-formatting against the
      // nearest enclosing tree element fixes the rest of the whitespace.
      return maybeAutoFormat(multiVariable,
          multiVariable.withModifiers(changeAccessModifier(multiVariable.getModifiers())),
          p,
          getCursor().dropParentUntil(J.class::isInstance));
    }
    return multiVariable;
  }

  /**
   * Returns false when the type is null or not fully qualified.
   */
  static boolean matchesClass(@Nullable final JavaType actualClass, final String desiredClass) {
    final JavaType.FullyQualified classType = TypeUtils.asFullyQualified(actualClass);
    return classType != null && classType.getFullyQualifiedName().equals(desiredClass);
  }

  private boolean matchesAccessModifier(final List<J.Modifier> modifiers) {
    // Example: for [private, static] and a null level there is an explicit modifier, so the result
    // is false; for Public it is false unless public is present.
    return accessModifier == null
        ? modifiers.stream().noneMatch(modifier -> EXPLICIT_MODIFIERS.contains(modifier.getType()))
        : modifiers.stream().anyMatch(modifier -> modifier.getType() == accessModifier);
  }

  /**
   * Example: [private, static] becomes [static], then [public, static] when the level is Public.
   */
  private List<J.Modifier> changeAccessModifier(List<J.Modifier> modifiers) {
    modifiers = modifiers
        .stream()
        .filter(modifier -> !EXPLICIT_MODIFIERS.contains(modifier.getType()))
        .collect(Collectors.toList());
    if (accessModifier == null) {
      // Is package-private, no need to add anything new
      return modifiers;
    }
    modifiers.add(0, new J.Modifier(
        UUID.randomUUID(),
        Space.build(" ", Collections.emptyList()),
        Markers.EMPTY,
        accessModifier,
        Collections.emptyList()
    ));
    return modifiers;
  }

  // A field is a declaration whose third ancestor on the cursor is the class declaration
  private static boolean isField(final Cursor cursor) {
    return cursor
        .getParentOrThrow()
        .getParentOrThrow()
        .getParentOrThrow()
        .getValue() instanceof J.ClassDeclaration;
  }

}
