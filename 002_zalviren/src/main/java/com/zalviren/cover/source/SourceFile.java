package com.zalviren.cover.source;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.parsing.SourceParser;

import java.nio.file.Path;
import java.nio.file.Paths;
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
  private final Supplier<SourceParser> parserSupplier;

  /**
   * Build a fully specified Class Info with a class reference and the
   * source file path.
   *
   * @param classInfo a fully specified class reference
   * @param fileName a non-null String referencing the source of classInfo
   */
  public SourceFile(
      ClassUnderTest classInfo, String fileName,
      @Nullable Supplier<SourceParser> parserSupplier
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
  public final Supplier<SourceParser> getParserSupplier() {
    return parserSupplier;
  }
}
