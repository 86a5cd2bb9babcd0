/*
 * OpenRewrite recipe that makes a named field of a named class package-private. It runs only on
 * source files that use that field and hands the change to ChangeFieldAccessLevelVisitor, passing
 * null as the access level.
 */
package com.zalviren.cover.refactoring.recipes;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.search.UsesField;

public class MakeFieldPackagePrivate extends Recipe {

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
    return "Make field package-private";
  }

  @Override
  public String getDescription() {
    return "Change the access level of a field to package-private.";
  }

  @Override
  protected TreeVisitor<?, ExecutionContext> getSingleSourceApplicableTest() {
    return new UsesField<>(className, fieldName);
  }

  @Override
  public JavaVisitor<ExecutionContext> getVisitor() {
    // Passing null removes every explicit access modifier and adds none.
    return new ChangeFieldAccessLevelVisitor<>(className, fieldName, null);
  }

}
