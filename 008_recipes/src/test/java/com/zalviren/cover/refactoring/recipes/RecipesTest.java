package com.zalviren.cover.refactoring.recipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Result;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.style.Autodetect;
import org.openrewrite.java.tree.J;

/**
 * Runs the recipes the way the OpenRewrite Maven plugin does: on parsed sources that carry the
 * style detected from them.
 */
class RecipesTest {

  private static final String PERSON = ""
      + "package demo;\n"
      + "\n"
      + "import java.util.List;\n"
      + "\n"
      + "public class Person {\n"
      + "  private static final int LIMIT = 3;\n"
      + "  private final List<String> names;\n"
      + "\n"
      + "  public Person(List<String> names) {\n"
      + "    this.names = names;\n"
      + "  }\n"
      + "}\n";

  /** Has a field of the same name, but not Person's. */
  private static final String TEAM = ""
      + "package demo;\n"
      + "\n"
      + "public class Team {\n"
      + "  private String names;\n"
      + "}\n";

  private static List<Result> run(Recipe recipe, String... sources) {
    InMemoryExecutionContext ctx = new InMemoryExecutionContext(e -> {
      throw new AssertionError(e);
    });
    List<J.CompilationUnit> units = JavaParser.fromJavaVersion().build().parse(ctx, sources)
        .stream()
        .map(cu -> cu.withMarkers(
            cu.getMarkers().add(Autodetect.detect(Collections.singletonList(cu)))))
        .collect(Collectors.toList());
    return recipe.run(units, ctx).getResults();
  }

  @Test
  void makeFieldPackagePrivateStripsOnlyTheAccessModifierOfTheNamedField() {
    MakeFieldPackagePrivate recipe = new MakeFieldPackagePrivate();
    recipe.className = "demo.Person";
    recipe.fieldName = "names";
    List<Result> results = run(recipe, PERSON, TEAM);

    assertEquals(1, results.size());
    assertEquals(PERSON.replace("private final List<String> names;", "final List<String> names;"),
        results.get(0).getAfter().printAll());
  }

  @Test
  void makeFieldPackagePrivateLeavesAClassWithoutTheFieldUnchanged() {
    MakeFieldPackagePrivate recipe = new MakeFieldPackagePrivate();
    recipe.className = "demo.Team";
    recipe.fieldName = "count";
    assertTrue(run(recipe, TEAM).isEmpty());
  }

  @Test
  void addGetterAddsOneGetterInTheClassStyle() {
    AddGetter recipe = new AddGetter();
    recipe.className = "demo.Person";
    recipe.fieldName = "names";
    List<Result> results = run(recipe, PERSON, TEAM);

    assertEquals(1, results.size());
    assertEquals(PERSON.replace("    this.names = names;\n  }\n", "    this.names = names;\n  }\n"
            + "\n"
            + "  public List<String> getNames() {\n"
            + "    return names;\n"
            + "  }\n"),
        results.get(0).getAfter().printAll());
  }

  @Test
  void addGetterLeavesAClassWithoutTheFieldUnchanged() {
    AddGetter recipe = new AddGetter();
    recipe.className = "demo.Team";
    recipe.fieldName = "count";
    assertTrue(run(recipe, TEAM).isEmpty());
  }
}
