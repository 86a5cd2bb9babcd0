package com.zalviren.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.TimingEntry;
import com.zalviren.cover.commons.timing.Timing;
import com.zalviren.cover.events.CompositeListener;
import com.zalviren.cover.events.MethodListener;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.message.testability.UnknownMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The index a generation run opens for its module (as InvokeDriver does) and the member matcher it
 * gives the driver.
 */
class IndexLoaderTest {

  @Test
  void aModulesClassesGiveTheMatcherTheDriverAsks(@TempDir Path dir) throws Exception {
    Path classes = compile(dir, "classes", "demo/Shop.java",
        "package demo;\n"
            + "public class Shop {\n"
            + "  public int total(int n) {\n"
            + "    int sum = n * 2;\n"
            + "    return sum + 1;\n"
            + "  }\n"
            + "}\n");
    Path lib = jar(compile(dir, "lib", "lib/Price.java",
        "package lib;\n"
            + "public class Price {\n"
            + "  public static long cents(long euros) {\n"
            + "    return euros * 100;\n"
            + "  }\n"
            + "}\n"), dir.resolve("price.jar"));
    Path project = Files.createFile(dir.resolve("pom.xml"));
    Member total = Member.of("demo.Shop", "total", "(I)I");

    try (IndexLoader index = IndexLoader.open()) {
      // the driver waits 300 ms for the matcher; the index itself is read when a look-up asks
      ReportingMemberMatcher matcher = index
          .load(project.toUri().toString(), Classpath.buildClasspath().withEntries(classes, lib),
              new MethodSpecification())
          .get(300L, TimeUnit.MILLISECONDS);

      assertEquals(Set.of(Member.of("demo.Shop", "<init>", "()V"), total),
          matcher.findMembers("demo.Shop"));
      assertEquals(Set.of(Member.of("lib.Price", "<init>", "()V"),
          Member.of("lib.Price", "cents", "(J)J")), matcher.findMembers("lib.Price"));
      assertEquals(List.of(4, 5), matcher.getLineNumbers(total));
      assertEquals(Optional.empty(), matcher.matchTestability(total));
      // a method the index does not hold is of unknown testability, as is one of an unknown class
      assertInstanceOf(UnknownMessage.class,
          matcher.matchTestability(Member.of("demo.Shop", "total", "(J)J")).orElseThrow());
      assertInstanceOf(UnknownMessage.class,
          matcher.matchTestability(Member.of("demo.Missing", "run", "()V")).orElseThrow());
      assertEquals(Set.of(), matcher.findMembers("demo.Missing"));

      // the report of the look-ups reaches the run's listeners as the timed-method group's timing
      List<Timing> reported = new ArrayList<>();
      new CompositeListener().addListener(new TestGenerationListener() {
        @Override
        public void onMethodItems(ClassUnderTest group, List<Timing> items) {
          assertEquals(MethodListener.TIMED_METHOD_GROUP, group);
          reported.addAll(items);
        }
      }).report(matcher.getReport());
      assertEquals(1, reported.size());
      assertEquals("TUCI", reported.get(0).tag());
      assertEquals(List.of("findMembers", "score", "matchTestability"),
          reported.get(0).entries().stream().map(TimingEntry::getId).collect(Collectors.toList()));
      assertTrue(reported.get(0).totalNanos() > 0);
    }
  }

  private static Path compile(Path dir, String name, String file, String source)
      throws IOException {
    Path src = dir.resolve(name + "-src").resolve(file);
    Files.createDirectories(src.getParent());
    Files.writeString(src, source);
    Path out = Files.createDirectories(dir.resolve(name));
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-g", "-d", out.toString(), src.toString()));
    return out;
  }

  private static Path jar(Path classes, Path jar) throws IOException {
    try (OutputStream file = Files.newOutputStream(jar);
        JarOutputStream out = new JarOutputStream(file)) {
      for (Path f : Files.walk(classes).filter(Files::isRegularFile).collect(Collectors.toList())) {
        out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
        Files.copy(f, out);
        out.closeEntry();
      }
    }
    return jar;
  }
}
