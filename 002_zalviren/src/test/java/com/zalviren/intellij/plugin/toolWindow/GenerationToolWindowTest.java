package com.zalviren.intellij.plugin.toolWindow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.wm.ToolWindowManager;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool window of a skeleton-tests run, made for the class's run configuration as the
 * write-tests action makes it once the licence gate lets the run through (WriteTestsTask puts it
 * first on the run's listener, which WriteTestsGeneration and the run's driver then report to).
 * Its tree is built from report nodes, which explain messages through the exception formatter,
 * whose encrypted templates this build does not ship: the window stops at its first node, before
 * its tab is added and before any event of the run reaches it.
 */
class GenerationToolWindowTest {

  @Test
  void theToolWindowOfARunStopsAtItsFirstNodeAtTheHiddenMessageTemplates(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("src/main/java/demo/Calc.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "package demo;\npublic class Calc {\n"
        + "  public int add(int a, int b) {\n    return a + b;\n  }\n}\n");
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    try {
      host.openProject(dir, Collections.emptyList());
      CoverRunConfiguration configuration =
          (CoverRunConfiguration) host.runConfigurations(host.find("demo.Calc")).get(0);

      Throwable stop = assertThrows(Throwable.class, () -> new GenerationToolWindow(configuration,
          new TestGenerationReportManager(),
          ApplicationManager.getApplication().getService(TelemetryService.class), true));
      // the first node's class fails to initialise at the templates (where they failed before in
      // this JVM, with that first failure as the cause)
      StringBuilder chain = new StringBuilder();
      boolean atReportNode = false;
      for (Throwable t = stop; t != null; t = t.getCause()) {
        chain.append(t).append('\n');
        atReportNode |= Arrays.stream(t.getStackTrace())
            .anyMatch(frame -> frame.getClassName().equals(ReportNode.class.getName()));
      }
      assertTrue(chain.toString().contains(
          "Missing resource: the encrypted exception templates are not part of this build"), chain.toString());
      assertTrue(atReportNode, chain.toString());
      assertEquals(0, ToolWindowManager.getInstance(host.getProject()).getToolWindow("Diffblue Cover")
          .getContentManager().getContentCount());
    } finally {
      host.exit();
    }
  }
}
