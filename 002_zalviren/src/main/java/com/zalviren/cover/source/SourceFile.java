package com.zalviren.cover.source;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.results.GeneratedTest;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.tir2jdt.JdtTestGenerator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Information about a file under test, this is used to perform analysis on the source
 * code of the class under test and through that get extra information we can use to
 * increase the quality of the generated test-cases.
 */
public class SourceFile {
  private final ClassUnderTest classInfo;
  private final String filePath;

  /**
   * A parser for the source file. Returns {@code null} if there is an issue reading or
   * parsing the source files. The parser should then be neither called nor stored. No
   * other call has any requirements wrt what may have occurred prior.
   */
  @Nullable
  private final Supplier<TestCaseFactory> parserSupplier;

  /**
   * Build a fully specified Class Info with a class reference and the
   * source file path.
   *
   * @param classInfo a fully specified class reference
   * @param fileName a non-null String referencing the source of classInfo
   */
  public SourceFile(
      ClassUnderTest classInfo, String fileName,
      @Nullable Supplier<TestCaseFactory> parserSupplier
  ) {
    this.classInfo = classInfo;
    this.filePath = fileName;
    this.parserSupplier = parserSupplier;
  }

  public final ClassUnderTest getClassInfo() {
    return classInfo;
  }

  /**
   * @return clean class name parsed from source file path (strips the trailing '.java')
   */
  public final String getSimpleClassName() {
    Path path = Paths.get(filePath);
    Path fileName = path.getFileName();
    // Only checked when assertions are enabled. A root path such as "/" has no file name.
    assert fileName != null
        : "Path to Java file " + path + "has null filename, cannot extract a class name from such a path";
    // Every ".java" occurrence is removed, e.g. "src/a/Foo.java" gives "Foo".
    return fileName.toString().replace(".java", "");
  }

  /**
   * @return a string of the package name
   */
  public final String getPackageName() {
    return classInfo.getPackage();
  }

  /**
   * Null when the source could not be read or parsed, so callers must check before calling get().
   */
  @Nullable
  public final Supplier<TestCaseFactory> getParserSupplier() {
    return parserSupplier;
  }

  /**
   * The test written for this file as the combination takes it: the class under test and its
   * first method, and the parsed test class of this file's name and package (none when the
   * source could not be read or parsed).
   */
  public final GeneratedTest toGeneratedTest() {
    Member method = classInfo.getRepresentativeMethod();
    TestCaseFactory parser = parserSupplier == null ? null : parserSupplier.get();
    return new GeneratedTest(
        classInfo.getClassName(),
        method.methodName + method.descriptor,
        parser == null
            ? null
            : new JdtTestGenerator(getPackageName(), getSimpleClassName(), parser),
        Collections.emptyMap());
  }
}
