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

  private static List<String> names(List<LookupElement> elements) {
    return elements.stream().map(LookupElement::getLookupString).collect(Collectors.toList());
  }
}
