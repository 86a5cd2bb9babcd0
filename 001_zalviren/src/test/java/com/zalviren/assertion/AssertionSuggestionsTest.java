package com.zalviren.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Suggestions for a small test method compiled here, run with the plain reflective runner: the
 * writer's kinds of value, and the requests the code cannot answer.
 */
class AssertionSuggestionsTest {
  private static final String SOURCE = "package demo;\npublic class KindsTest {\n"
      + "  enum Level { LOW }\n"
      + "  public void kinds() {\n"
      + "    Object level = Level.LOW;\n"
      + "    long big = 7L;\n"
      + "    boolean done = true;\n"
      + "    Object flag = false;\n"
      + "    int[] marks = {1, 2};\n"
      + "    Object bag = new java.util.LinkedList<String>();\n"
      + "    String none = null;\n"
      + "    marks = new int[0];\n"
      + "  }\n}\n";

  @TempDir static Path dir;

  @BeforeAll
  static void compile() throws Exception {
    System.setProperty(
        "com.zalviren.springIsolationJar", dir.resolve("isolation.jar").toUri().toString());
    Path source = Files.createDirectories(dir.resolve("src/demo")).resolve("KindsTest.java");
    Files.writeString(source, SOURCE);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d",
        dir.resolve("g").toString(), source.toString()));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g:lines", "-d",
        dir.resolve("plain").toString(), source.toString()));
  }

  private static SuggestionResults suggest(String classes, int line) {
    String path = dir.resolve(classes).toString();
    return new AssertionSuggestions().getAssertionSuggestions(
        AssertionConfig.build("demo.KindsTest.kinds:()V", line)
            .applicationClasspath(List.of(path)).indexDatabase(path));
  }

  @Test
  void eachKindOfValueGetsItsAssertion() {
    assertEquals(List.of("assertEquals(demo.KindsTest.Level.LOW, level);", "assertEquals(7L, big);",
            "assertTrue(done);", "assertEquals(false, flag);", "assertEquals(2, marks.length);",
            "assertTrue(bag instanceof java.util.LinkedList);", "assertNull(none);"),
        suggest("g", 12).getResults());
  }

  @Test
  void aLineWithoutLocalsGetsNoSuggestionAndAClassWithoutDebugInfoTheCodesError() {
    assertTrue(suggest("g", 4).getResults().isEmpty());
    Exception error = assertThrows(Exception.class, () -> suggest("plain", 12));
    assertTrue(error.getMessage().startsWith("Could not find local variables of method kinds"), error.toString());
  }
}
