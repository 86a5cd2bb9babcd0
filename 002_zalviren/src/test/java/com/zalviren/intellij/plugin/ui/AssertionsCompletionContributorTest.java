package com.zalviren.intellij.plugin.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.psi.PsiFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Assertion completion (registered in plugin.xml) inside and outside a JUnit test method, with the
 * host stand-in playing the IDE.
 */
class AssertionsCompletionContributorTest {

  private static final String SOURCE = "package demo;\n"
      + "import org.junit.Test;\n"
      + "public class CalcTest {\n"
      + "  @Test\n"
      + "  public void adds() {\n"
      + "    int sum = 1 + 2;\n"
      + "  }\n"
      + "  public void helper() {\n"
      + "    int x = 3;\n"
      + "  }\n"
      + "}\n";

  @Test
  void suggestsAssertOnlyForSmartCompletionInsideTestMethods(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("src/test/java/demo/CalcTest.java");
    Files.createDirectories(file.getParent());
    Files.write(file, SOURCE.getBytes());
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir, Collections.emptyList());
    PsiFile psi = (PsiFile) host.find("src/test/java/demo/CalcTest.java");

    int inTest = SOURCE.indexOf("1 + 2");
    int inHelper = SOURCE.indexOf("x = 3");
    assertEquals(List.of("assert"), names(host.complete(psi, inTest, CompletionType.SMART)));
    assertTrue(host.complete(psi, inHelper, CompletionType.SMART).isEmpty());
    assertTrue(host.complete(psi, inTest, CompletionType.BASIC).isEmpty());
    host.exit();
  }

  /** The test annotation counts through the file's imports: JUnit 4's, not JUnit 5's of the same name. */
  @Test
  void resolvesTheTestAnnotationThroughTheImports(@TempDir Path dir) throws Exception {
    Map<String, String> imports = Map.of("Jupiter", "import org.junit.jupiter.api.Test;",
        "JupiterAll", "import org.junit.jupiter.api.*;", "JUnit4All", "import org.junit.*;");
    Files.createDirectories(dir.resolve("src/test/java/demo"));
    for (Map.Entry<String, String> i : imports.entrySet()) {
      Files.writeString(dir.resolve("src/test/java/demo/" + i.getKey() + ".java"),
          SOURCE.replace("import org.junit.Test;", i.getValue()));
    }
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir, Collections.emptyList());
    for (Map.Entry<String, String> i : imports.entrySet()) {
      PsiFile psi = (PsiFile) host.find("src/test/java/demo/" + i.getKey() + ".java");
      List<String> suggested = names(host.complete(psi, psi.getText().indexOf("1 + 2"), CompletionType.SMART));
      assertEquals(i.getKey().startsWith("JUnit4") ? List.of("assert") : List.of(), suggested, i.getValue());
    }
    host.exit();
  }

  private static List<String> names(List<LookupElement> elements) {
    return elements.stream().map(LookupElement::getLookupString).collect(Collectors.toList());
  }
}
