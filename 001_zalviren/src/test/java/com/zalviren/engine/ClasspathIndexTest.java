package com.zalviren.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.classinfo.ClassRepository;
import com.zalviren.classinfo.visibility.VisibilityChecker;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.serial.ReportCache;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A class folder and a jar made here, indexed from the class path and looked up. */
class ClasspathIndexTest {
  @TempDir static Path tmp;
  static Path classes;
  static Path jar;

  /** p.Widget stays in the class folder; the q classes go into the jar. */
  @BeforeAll
  static void compile() throws Exception {
    Path src = Files.createDirectories(tmp.resolve("src"));
    Files.writeString(src.resolve("Widget.java"), "package p; public class Widget {"
        + " public static Widget create() { return new Widget(); }"
        + " private int size; public int getSize() { return size; }"
        + " public boolean isReady() { return size > 2; }"
        + " public Runnable task() { return () -> size++; } }");
    Files.writeString(src.resolve("Widgets.java"), "package q; public class Widgets {"
        + " public static p.Widget of() { return new p.Widget(); }"
        + " public static p.Widget pass(p.Widget w) { return w; }"
        + " public static boolean ready(p.Widget w) { return w.isReady(); }"
        + " private static class Inner {} }");
    Files.writeString(src.resolve("Secret.java"), "package q; class Secret {"
        + " Runnable run(p.Widget w) { return w.task(); } }");
    classes = tmp.resolve("classes");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), src.resolve("Widget.java").toString(),
        src.resolve("Widgets.java").toString(), src.resolve("Secret.java").toString()));
    jar = tmp.resolve("q.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
        Stream<Path> files = Files.list(classes.resolve("q"))) {
      for (Path file : files.collect(Collectors.toList())) {
        out.putNextEntry(new JarEntry("q/" + file.getFileName()));
        out.write(Files.readAllBytes(file));
        out.closeEntry();
        Files.delete(file);
      }
    }
  }

  @Test
  void factoryMethodsOfATypeComeFromTheFolderAndTheJar() {
    FactoryMethodsIndex index = new FactoryMethodsIndex(
        Classpath.buildClasspath().withEntries(classes, jar), new ReportCache());
    Set<String> factories = index.factoryMethodsOf("p.Widget").stream()
        .map(MethodSignature::toString).collect(Collectors.toCollection(TreeSet::new));
    assertEquals(2, factories.size(), factories.toString());
    assertTrue(factories.stream().anyMatch(f -> f.contains("p.Widget") && f.contains("create")));
    assertTrue(factories.stream().anyMatch(f -> f.contains("q.Widgets") && f.contains("of")));
    assertTrue(index.factoryMethodsOf("q.Widgets").isEmpty());
  }

  @Test
  void indexAnswersEachLookUp() {
    // Made as InstanceCache makes it, with an empty report cache in place of the hidden default.
    try (ClasspathIndex index = new ClasspathIndexImpl(Classpath.buildClasspath()
        .withEntries(classes, jar), new MethodSpecification(), new ReportCache(), true)) {
      assertEquals(Set.of("q.Secret", "q.Widgets", "q.Widgets$Inner"),
          new TreeSet<>(index.findClasses(name -> name.startsWith("q."))));
      assertTrue(index.methodsOf("p.Widget").toString().contains("getSize"), index.methodsOf("p.Widget").toString());
      assertEquals("TrivialGetterMessage", index.testabilityMessage(
          MethodSignature.of("p.Widget", "getSize", "()I")).get().getClass().getSimpleName());
      assertEquals("ShouldBeTestedMessage", index.testabilityMessage(
          MethodSignature.of("p.Widget", "task", "()Ljava/lang/Runnable;")).get().getClass().getSimpleName());
      assertEquals("[lambda$task$0]", index.syntheticMethodsOf("p.Widget").stream()
          .map(method -> method.name).collect(Collectors.toList()).toString());
      assertEquals(2, index.factoryMethodsOf("p.Widget").size());
      // Calls to an observer (isReady) are not followed, calls to a plain method (task) are.
      assertFalse(index.closureOf("q.Widgets", 1).contains("p.Widget"));
      assertTrue(index.closureOf("q.Secret", 1).contains("p.Widget"), index.closureOf("q.Secret", 1).toString());
      Collection<String> dependencies = index.getDependencies("q.Widgets");
      assertTrue(dependencies.contains("p.Widget"), dependencies.toString());
      assertEquals(dependencies.size(), index.countDependencies("q.Widgets"));
    }
  }

  @Test
  void visibilityOfClassesReadFromTheClassPath() throws Exception {
    try (URLClassLoader loader = new URLClassLoader(
        new URL[] {classes.toUri().toURL(), jar.toUri().toURL()}, null)) {
      VisibilityChecker checker = new VisibilityChecker(new ClassRepository(() -> loader)::findClass);
      assertTrue(checker.isAccessible("p.Widget", "q"));
      assertTrue(checker.isAccessible("q.Secret", "q"));
      assertFalse(checker.isAccessible("q.Secret", "p"));
      assertFalse(checker.isAccessible("q.Widgets$Inner", "q"));
      assertFalse(checker.isAccessible("q.Missing", "q"));
    }
  }
}
