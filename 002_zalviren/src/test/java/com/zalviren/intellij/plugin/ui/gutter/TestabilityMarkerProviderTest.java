package com.zalviren.intellij.plugin.ui.gutter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiFile;
import com.zalviren.intellij.plugin.writetests.WriteSkeletonTestsAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The testability markers that plugin.xml registers for Java, with the host stand-in showing the
 * gutter of a class: the class and each testable method get the write-tests icon with the
 * write-tests actions. An untestable method's marker explains why through the exception
 * formatter, whose encrypted templates this build does not ship, so it stops with that failure.
 */
class TestabilityMarkerProviderTest {

  @Test
  void classAndTestableMethodsGetTheWriteTestsMarker(@TempDir Path dir) throws Exception {
    PluginHost host = open(dir, "public int add(int a, int b) {\n    return a + b;\n  }\n"
        + "  public int twice(int a) {\n    return a * 2;\n  }\n");
    List<String> marked = new ArrayList<>();
    for (LineMarkerInfo<?> info : host.gutter((PsiFile) host.find("src/main/java/demo/Calc.java"))) {
      GutterIconRenderer renderer = info.createGutterRenderer();
      marked.add(info.getElement().getText());
      assertEquals(GutterIconType.TESTABLE.icon(), renderer.getIcon());
      assertEquals("Write tests for " + info.getElement().getText(), renderer.getTooltipText());
      assertTrue(renderer.getClickAction() instanceof WriteTestsGutterAction);
      AnAction[] menu = ((DefaultActionGroup) renderer.getPopupMenuActions()).getChildren(null);
      assertTrue(Arrays.stream(menu).anyMatch(a -> a instanceof WriteSkeletonTestsAction));
    }
    assertEquals(List.of("Calc", "add", "twice"), marked);
    host.exit();
  }

  @Test
  void untestableMethodStopsAtTheHiddenMessageTemplates(@TempDir Path dir) throws Exception {
    PluginHost host = open(dir, "private int twice(int a) {\n    return a * 2;\n  }\n");
    PsiFile file = (PsiFile) host.find("src/main/java/demo/Calc.java");
    Throwable failure = assertThrows(Throwable.class, () -> host.gutter(file));
    StringBuilder chain = new StringBuilder();
    for (Throwable t = failure; t != null; t = t.getCause()) {
      chain.append(t).append('\n');
    }
    assertTrue(chain.toString().contains("Missing resource"), chain.toString());
    host.exit();
  }

  private static PluginHost open(Path dir, String methods) throws Exception {
    Path file = dir.resolve("src/main/java/demo/Calc.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "package demo;\npublic class Calc {\n  " + methods + "}\n");
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), TestabilityMarkerProviderTest.class.getClassLoader());
    host.openProject(dir, Collections.emptyList());
    return host;
  }
}
