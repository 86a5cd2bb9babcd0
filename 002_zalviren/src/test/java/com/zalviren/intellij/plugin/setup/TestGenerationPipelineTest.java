package com.zalviren.intellij.plugin.setup;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.HostProject;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.intellij.plugin.core.ModuleBuildEnvironment;
import com.zalviren.intellij.plugin.preferences.CoverSettingsConfig;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The write-tests run's setup behind the licence gate, for a small project in the host stand-in: how
 * far it goes in this build.
 */
class TestGenerationPipelineTest {

  @Test
  void theSetupOfASkeletonTestsRunStopsAtTheEncryptedMessageTemplates(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("project/src/main/java/demo/Calc.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "package demo;\npublic class Calc {\n"
        + "  public int add(int a, int b) {\n    return a + b;\n  }\n}\n");
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.resolve("home").toString());
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    try {
      HostProject project = host.openProject(dir.resolve("project"), Collections.emptyList());
      // The setup reports its progress through the exception formatter, whose message templates
      // ship encrypted and are not part of this build: the run stops here with the code's own error.
      Throwable stop = assertThrows(Error.class, () -> TestGenerationPipeline.create(
          new CompositeListener(), new ModuleBuildEnvironment(project, project.getModule()),
          new ProjectRunner(project), project, project.getModule(),
          ApplicationManager.getApplication().getService(CoverSettingsConfig.class),
          "", Collections.emptyMap(), false, true));
      StringBuilder messages = new StringBuilder();
      for (Throwable t = stop; t != null; t = t.getCause()) {
        messages.append(t).append('\n');
      }
      assertTrue(messages.toString().contains(
          "Missing resource: the encrypted exception templates are not part of this build"), messages.toString());
    } finally {
      host.exit();
      System.setProperty("user.home", userHome);
    }
  }
}
