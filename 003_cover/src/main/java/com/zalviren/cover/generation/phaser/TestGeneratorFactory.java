/*
 * The static createTestGenerator builds a class loader from classpath entries, loads the TIR
 * source against it, and wraps the result in a JdtTestGenerator configured from boolean flags.
 * Separately, each instance holds a compiled regular expression and tests method keys against it.
 */
package com.zalviren.cover.generation.phaser;

import com.zalviren.naming.MethodKey;
import com.zalviren.cover.generation.loading.UrlClassLoader;
import com.zalviren.testframework.TestFramework;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirLoader;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir2jdt.JdtOptions;
import com.zalviren.tir2jdt.JdtTestGenerator;
import com.zalviren.tir2jdt.QualifiedName;

import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class TestGeneratorFactory {

  private final Pattern pattern;

  /**
   * SneakyThrows lets checked exceptions raised inside, such as MalformedURLException from
   * building a URL, propagate without being declared.
   */
  @SneakyThrows
  public static JdtTestGenerator createTestGenerator(
      String tirSource,
      String targetClass,
      String targetMethod,
      List<String> classpath,
      boolean mockStatics,
      boolean generateAssertions,
      boolean generateExpectedExceptions,
      boolean mockVoids,
      boolean mockRealClasses,
      boolean packagePrivate,
      TestFramework testConfig) {
    QualifiedName targetClassName = QualifiedName.of(targetClass, QualifiedName.Kind.ClassName);
    QualifiedName targetMethodName =
        QualifiedName.of(targetMethod, QualifiedName.Kind.MethodName);
    List<URL> urls = new ArrayList<>();
    // URLs are added in classpath order, so the class loader searches them in that order.
    for (String entry : classpath) {
      try {
        // toUri yields an absolute file URI, so relative entries resolve against the working
        // directory.
        urls.add(Paths.get(entry).toUri().toURL());
      } catch (InvalidPathException e) {
        // If entry is not a valid path, build a file URL from it directly.
        urls.add(new URL("file://" + entry));
      }
    }

    final URL[] urlArray = urls.toArray(new URL[urls.size()]);
    final UrlClassLoader urlClassLoader = new UrlClassLoader(urlArray);

    TestCase tirClass =
        TirLoader.load(tirSource, new ClassLoaderProvider(urlClassLoader));

    JdtOptions options = new JdtOptions();
    options.packagePrivate = packagePrivate;
    options.generateAssertions = generateAssertions;
    options.generateExpectedExceptions = generateExpectedExceptions;
    // Both mock flags are inverted into skip flags: passing true for mockRealClasses or mockVoids
    // sets the matching skip option to false.
    options.skipRealClassMocks = !mockRealClasses;
    options.skipVoidMocks = !mockVoids;

    return new JdtTestGenerator(
        targetClassName,
        targetMethodName,
        tirClass,
        options,
        mockStatics,
        false,
        false,
        true,
        null,
        testConfig);
  }

  public TestGeneratorFactory(String pattern) {
    // The pattern is compiled once here; an invalid expression throws PatternSyntaxException from
    // the constructor.
    this.pattern = Pattern.compile(pattern);
  }

  /**
   * The whole string must match, not just part of it. For example, signature "s" with uniquifier
   * "1" is tested as "s:1"; a null uniquifier leaves a trailing colon, so the pattern must allow
   * one.
   */
  public boolean matches(final MethodKey signature, final String uniquifier) {
    // a missing signature or uniquifier is treated as empty
    return pattern.matcher(
        (signature == null ? new MethodKey("", "", "") : signature).getSignature()
            + ":"
            + (uniquifier == null ? "" : uniquifier))
        .matches();
  }
}
