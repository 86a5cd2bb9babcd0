package com.zalviren.cover.ris;

import com.zalviren.cover.ris.filter.ShadowTransformer;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Records a sample program as the README does: the program runs in its own JVM with the recording
 * agent and COVER_RUNTIME_ENABLED, and writes its trace under COVER_REC_DIR. The agent jar is put
 * together here from the compiled classes, as the ris-agent module does.
 */
public final class SampleRecording {

  /**
   * The sample: a constructor, instance calls returning this and a value, a throwing call, and a
   * lambda handed over as an interface (its hidden class never passes the transformer).
   */
  static final String SAMPLE =
      "package sample;\n"
          + "public class Shop {\n"
          + "  private int total;\n"
          + "  public Shop add(String item, int price) { total += price; return this; }\n"
          + "  public int total() { return total; }\n"
          + "  public static int discount(int total, double rate) {\n"
          + "    if (rate < 0) { throw new IllegalArgumentException(\"negative rate\"); }\n"
          + "    return (int) (total * (1 - rate));\n"
          + "  }\n"
          + "  static int twice(java.util.function.IntSupplier supplier) {\n"
          + "    return 2 * supplier.getAsInt();\n"
          + "  }\n"
          + "  public static void main(String[] args) {\n"
          + "    Shop shop = new Shop().add(\"apple\", 3).add(\"pear\", 5);\n"
          + "    System.out.println(\"total \" + shop.total() + \" \" + discount(shop.total(), 0.5)\n"
          + "        + \" \" + twice(() -> 21));\n"
          + "    try { discount(1, -1); } catch (IllegalArgumentException e) { }\n"
          + "  }\n"
          + "}\n";

  private SampleRecording() {}

  /** Records the sample under dir/rec and returns that trace root; fails unless the run ends well. */
  public static Path record(Path dir) throws Exception {
    Path classes = dir.resolve("classes");
    Path source = dir.resolve("src/sample/Shop.java");
    Files.createDirectories(source.getParent());
    Files.createDirectories(classes);
    Files.write(source, SAMPLE.getBytes(StandardCharsets.UTF_8));
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler.run(null, null, null, "-d", classes.toString(), source.toString()) != 0) {
      throw new IllegalStateException("the sample does not compile");
    }

    Path agent = dir.resolve("ris-agent.jar");
    writeAgentJar(agent);

    Path rec = dir.resolve("rec");
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    ProcessBuilder builder =
        new ProcessBuilder(java, "-javaagent:" + agent, "-cp", classes.toString(), "sample.Shop");
    builder.environment().put("COVER_RUNTIME_ENABLED", "true");
    builder.environment().put("COVER_REC_DIR", rec.toString());
    builder.environment().put("COVER_TARGET", "sample");
    builder.redirectErrorStream(true);
    builder.redirectOutput(dir.resolve("run.log").toFile());
    Process process = builder.start();
    if (!process.waitFor(120, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new IllegalStateException("the recorded sample did not end");
    }
    String log = new String(Files.readAllBytes(dir.resolve("run.log")), StandardCharsets.UTF_8);
    if (process.exitValue() != 0 || !log.contains("total 8 4 42")) {
      throw new IllegalStateException("the recorded sample failed: " + log);
    }
    return rec;
  }

  /**
   * The agent's classes (cover.ris runtime, filter, instrument, pattern, shadow) and the shaded
   * ASM, with the agent's manifest.
   */
  private static void writeAgentJar(Path jar) throws IOException, URISyntaxException {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Premain-Class", ShadowTransformer.class.getName());
    attributes.putValue("Boot-Class-Path", jar.getFileName().toString());
    attributes.putValue("Can-Retransform-Classes", "true");
    Path classes = location(ShadowTransformer.class);
    Path asm = location(ClassReader.class);
    try (OutputStream out = Files.newOutputStream(jar);
        JarOutputStream output = new JarOutputStream(out, manifest)) {
      for (String folder : new String[] {"runtime", "filter", "instrument", "pattern", "shadow"}) {
        Path root = classes.resolve("com/zalviren/cover/ris/" + folder);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
          files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
          output.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
          Files.copy(file, output);
        }
      }
      if (Files.isDirectory(asm)) {
        Path root = asm.resolve("com/zalviren/shaded/org/objectweb/asm");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
          files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
          output.putNextEntry(new JarEntry(asm.relativize(file).toString().replace(File.separatorChar, '/')));
          Files.copy(file, output);
        }
      } else {
        try (JarFile shaded = new JarFile(asm.toFile())) {
          for (JarEntry entry : (Iterable<JarEntry>) shaded.stream()::iterator) {
            if (!entry.isDirectory()
                && entry.getName().startsWith("com/zalviren/shaded/org/objectweb/asm/")) {
              output.putNextEntry(new JarEntry(entry.getName()));
              try (InputStream in = shaded.getInputStream(entry)) {
                in.transferTo(output);
              }
            }
          }
        }
      }
    }
  }

  private static Path location(Class<?> type) throws URISyntaxException {
    return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
  }
}
