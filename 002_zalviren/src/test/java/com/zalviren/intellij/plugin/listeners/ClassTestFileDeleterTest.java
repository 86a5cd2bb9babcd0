package com.zalviren.intellij.plugin.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.host.HostApplication;
import com.intellij.host.PluginHost;
import com.intellij.psi.PsiClass;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renaming a class in the host stand-in: the refactoring listener that plugin.xml registers deletes
 * the stale compiled classes of the old name (in any case) and leaves the others.
 */
class ClassTestFileDeleterTest {

  @Test
  void renamingAClassDeletesItsStaleClassFiles(@TempDir Path dir) throws Exception {
    Path source = dir.resolve("src/main/java/demo/Calc.java");
    Files.createDirectories(source.getParent());
    Files.writeString(source, "package demo;\npublic class Calc {\n  int add(int a, int b) { return a + b; }\n}\n");
    Path classes = Files.createDirectories(dir.resolve("target/classes/demo"));
    Path testClasses = Files.createDirectories(dir.resolve("target/test-classes/demo"));
    Path stale = Files.createFile(classes.resolve("Calc.class"));
    Path staleOtherCase = Files.createFile(testClasses.resolve("calc.class"));
    Path other = Files.createFile(classes.resolve("Other.class"));
    Path test = Files.createFile(testClasses.resolve("CalcTest.class"));

    PluginHost host = new PluginHost(new HostApplication(dir.resolve("config")), getClass().getClassLoader());
    host.openProject(dir, Collections.emptyList());
    PsiClass renamed = host.renameClass((PsiClass) host.find("demo.Calc"), "Calculator");

    assertEquals("demo.Calculator", renamed.getQualifiedName());
    assertTrue(Files.exists(dir.resolve("src/main/java/demo/Calculator.java")));
    assertFalse(Files.exists(stale));
    assertFalse(Files.exists(staleOtherCase));
    assertTrue(Files.exists(other));
    assertTrue(Files.exists(test));
    host.exit();
  }
}
