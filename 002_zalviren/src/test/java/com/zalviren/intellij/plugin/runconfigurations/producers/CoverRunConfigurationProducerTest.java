package com.zalviren.intellij.plugin.runconfigurations.producers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunSettings;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The run configuration producer that plugin.xml registers, asked by the host stand-in as the
 * IDE's run context menu asks it: a class or method of the main sources gets a Cover run
 * configuration that targets it, which the project keeps and selects; a test class gets none.
 */
class CoverRunConfigurationProducerTest {

  @Test
  void makesAConfigurationForMainCodeOnly(@TempDir Path dir) throws Exception {
    Path main = dir.resolve("src/main/java/demo/Calc.java");
    Path test = dir.resolve("src/test/java/demo/CalcTest.java");
    Files.createDirectories(main.getParent());
    Files.createDirectories(test.getParent());
    Files.writeString(main, "package demo;\npublic class Calc {\n  int add(int a, int b) { return a + b; }\n}\n");
    Files.writeString(test, "package demo;\npublic class CalcTest {\n  void adds() { }\n}\n");
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir, Collections.emptyList());

    List<RunConfiguration> made = host.runConfigurations(host.find("demo.Calc#add"));
    assertEquals(1, made.size());
    assertTrue(made.get(0) instanceof CoverRunConfiguration, made.toString());
    assertEquals(made.get(0), RunManager.getInstance(host.getProject()).getSelectedConfiguration().getConfiguration());
    // it targets what it was made for: the method, or the class
    assertEquals(CoverRunSettings.METHOD_SCOPE, ((CoverRunConfiguration) made.get(0)).getScope());
    assertEquals(List.of("demo.Calc.add:(II)I"), ((CoverRunConfiguration) made.get(0)).getMethodNames());
    CoverRunConfiguration calc = (CoverRunConfiguration) host.runConfigurations(host.find("demo.Calc")).get(0);
    assertEquals(CoverRunSettings.CLASS_SCOPE, calc.getScope());
    assertEquals(List.of("demo.Calc"), calc.getClassNames());
    assertTrue(host.runConfigurations(host.find("demo.CalcTest")).isEmpty());
    host.exit();
  }

  /** A configuration's method target in a class nested two deep is found. */
  @Test
  void aMethodTargetInAClassNestedTwoDeepIsFound(@TempDir Path dir) throws Exception {
    Path main = dir.resolve("src/main/java/demo/Outer.java");
    Files.createDirectories(main.getParent());
    Files.writeString(main, "package demo;\npublic class Outer {\n  static class Mid {\n    static class Inner {\n"
        + "      int twice(int a) { return 2 * a; }\n    }\n  }\n}\n");
    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir, Collections.emptyList());

    CoverRunConfiguration made = (CoverRunConfiguration) host.runConfigurations(host.find("demo.Outer")).get(0);
    // the target as the configuration's editor stores it
    made.setModule(host.getProject().getModule());
    made.setScope(CoverRunSettings.METHOD_SCOPE);
    made.setSelectedElements(List.of("demo.Outer$Mid$Inner.twice:(I)I"));
    assertEquals(List.of("demo.Outer$Mid$Inner"), made.getClassNames());
    host.exit();
  }
}
