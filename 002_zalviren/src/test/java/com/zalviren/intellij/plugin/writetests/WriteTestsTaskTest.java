package com.zalviren.intellij.plugin.writetests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.read.ListAppender;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.openapi.application.ApplicationManager;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.actions.runpolicy.LicenseRunPolicy;
import com.zalviren.intellij.plugin.core.WriteTestsTaskTracker;
import com.zalviren.intellij.plugin.notifications.ErrorNotifier;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.toolWindow.GenerationToolWindow;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The write-tests action on a class, against the licence server stand-in that refuses every
 * licence: the task makes the class's Cover run configuration, then the licence gate stops the run
 * before the results tool window is made. The gate tells the user through the exception formatter,
 * whose encrypted templates this build does not ship, so the task's failure report shows where it
 * stopped.
 */
class WriteTestsTaskTest {

  @Test
  void writeTestsOnAClassStopsAtTheLicenceGate(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("project/src/main/java/demo/Calc.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "package demo;\npublic class Calc {\n"
        + "  public int add(int a, int b) {\n    return a + b;\n  }\n}\n");
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.resolve("home").toString());
    // the failure the task reports is logged by the notifier
    ListAppender<ILoggingEvent> reports = new ListAppender<>();
    reports.start();
    ((Logger) LogConfig.getLoggerFor(ErrorNotifier.class)).addAppender(reports);
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    try {
      host.openProject(dir.resolve("project"), Collections.emptyList());
      host.perform("Cover.WriteTests", host.find("demo.Calc"));
      // the task runs on a pooled thread and reports its failure when it ends
      WriteTestsTaskTracker tracker =
          ApplicationManager.getApplication().getService(WriteTestsTaskTracker.class);
      for (int i = 0; i < 200 && (tracker.isRunning() || reports.list.isEmpty()); i++) {
        Thread.sleep(50);
      }
      host.settle();
      assertFalse(tracker.isRunning());

      List<RunConfiguration> configurations = RunManager.getInstance(host.getProject()).getAllConfigurationsList();
      assertEquals(1, configurations.size());
      assertEquals(List.of("demo.Calc"),
          List.copyOf(((CoverRunConfiguration) configurations.get(0)).getSelectedElements()));
      Set<String> reportedFrom = new HashSet<>();
      for (ILoggingEvent report : reports.list) {
        if (report.getThrowableProxy() instanceof ThrowableProxy) {
          Throwable failure = ((ThrowableProxy) report.getThrowableProxy()).getThrowable();
          for (Throwable t = failure; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
              reportedFrom.add(frame.getClassName());
            }
          }
        }
      }
      assertTrue(reportedFrom.contains(LicenseRunPolicy.class.getName()), reportedFrom.toString());
      assertFalse(reportedFrom.contains(GenerationToolWindow.class.getName()), reportedFrom.toString());
    } finally {
      ((Logger) LogConfig.getLoggerFor(ErrorNotifier.class)).detachAppender(reports);
      host.exit();
      System.setProperty("user.home", userHome);
    }
  }
}
