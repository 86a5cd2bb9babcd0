/*
 * OpenRewrite recipe that takes a qualified class name and a field name as options. The UsesField
 * applicability test restricts it to source files that use that field, and the same two values are
 * passed to the AddGetterVisitor that does the rewriting.
 */
package com.zalviren.cover.refactoring.recipes;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.search.UsesField;

public class AddGetter extends Recipe {

  @Option(displayName = "Class name",
      description = "A qualified class name",
      example = "mypkg.MyClass")
  public String className;

  @Option(displayName = "Field name",
      description = "A field name",
      example = "myField")
  public String fieldName;

  @Override
  public String getDisplayName() {
    return "Add a getter";
  }

  @Override
  public String getDescription() {
    return "Add a getter for a given field.";
  }

  /**
   * Source files where this test finds no use of the field are skipped, so the visitor never runs
   * on them.
   */
  @Override
  protected TreeVisitor<?, ExecutionContext> getSingleSourceApplicableTest() {
    return new UsesField<>(className, fieldName);
  }

  @Override
  public JavaVisitor<ExecutionContext> getVisitor() {
    return new AddGetterVisitor<>(className, fieldName);
  }

}
