/*
 * Compiles a test source file and runs the compiled class in a given sandbox, throwing a
 * BaseException at whichever step fails. The source is first copied to a temporary file whose
 * class is renamed to that file's name; the copy is compiled into outputDirectory, and the renamed
 * class is then run by name with a fixed timeout. Compilation and execution diagnostics are logged
 * before the exception is thrown, and the temporary copy is deleted when run exits, normally or by
 * exception.
 */
package com.zalviren.cover.testrun;

import com.zalviren.combiner.source.ClassNames;
import com.zalviren.combiner.source.ClassRenamer;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.files.FileDiagnostics;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.system.CompilationError;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.internalexception.RenameTestClassMessage;
import com.zalviren.cover.message.verification.TestCompilationMessage;
import com.zalviren.cover.message.verification.TestExecutionMessage;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.Marker;

public final class CompilingTestRunner implements TestRunner {
  private static final Logger logger = LogConfig.getLoggerFor(CompilingTestRunner.class);
  private static final Marker marker = LogConfig.verboseMarker();
  /**
   * Static, so it applies to every run of every instance.
   */
  private static Duration timeout = Duration.ofSeconds(60L);
  private final Path outputDirectory;
  private final Classpath classpath;
  private final ComplianceLevel complianceLevel;

  public CompilingTestRunner(Path outputDirectory, Classpath classpath, ComplianceLevel complianceLevel) {
    this.outputDirectory = outputDirectory;
    this.classpath = classpath;
    this.complianceLevel = complianceLevel;
  }

  @Override
  public final void run(ClassUnderTest classUnderTest, String testClassName, Path testCode, TestSandbox sandbox) {
    CompilationResult compilationResult;
    // The copy lives until this block ends, so FileDiagnostics.describeFile below still sees it
    // before close deletes it.
    try (RenamedTestFile renamedTestFile = RenamedTestFile.create(testCode)) {
      compilationResult =
          CompilationResult.compile(
              classpath,
              Collections.singletonList(renamedTestFile.file.toFile()),
              outputDirectory,
              complianceLevel);
      // Unresolved imports go out as warnings; the per-error details and the classpath go only to
      // the verbose marker.
      if (!compilationResult.succeeded) {
        for (String unresolvedImport : compilationResult.unresolvedImports) {
          logger.warn(
              Messages2.UNRESOLVED_IMPORT,
              MethodFormatter.describeMethods(classUnderTest),
              unresolvedImport);
        }
        logger.info(
            marker,
            Messages2.COMPILATION_FAILED,
            MethodFormatter.describeMethods(classUnderTest));
        for (CompilationError error : compilationResult.errors) {
          logger.info(marker, error.toString());
        }
        logger.info(marker, "Compilation classpath: {}", classpath);
        throw new BaseException(
            new TestCompilationMessage(
                FileDiagnostics.describeFile(renamedTestFile.file), compilationResult.errors));
      }
      // testClassName with its simple name replaced by the renamed class's name, so the sandbox
      // loads the class just compiled rather than the original.
      ExecutionTask task = ExecutionTask.create(
          ClassNames.replaceSimpleName(testClassName, renamedTestFile.className),
          sandbox);
      ExecutionResult2 testResult = ExecutionResult2.execute(task, timeout);
      if (!testResult.succeeded) {
        logger.info(marker, Messages2.EXECUTION_FAILED, MethodFormatter.describeMethods(classUnderTest));
        // NoClassDefFoundError failures are logged as warnings, once per distinct message; all
        // other failures go to the verbose log.
        testResult
            .failures
            .stream()
            .filter(NoClassDefFoundError.class::isInstance)
            .map(Throwable::getMessage)
            .distinct()
            .forEach(
                cause -> logger.warn(
                    Messages2.MISSING_CLASS,
                    MethodFormatter.describeMethods(classUnderTest),
                    cause));
        testResult
            .failures
            .stream()
            .filter(((Predicate<Throwable>) NoClassDefFoundError.class::isInstance).negate())
            .map(Throwable::getMessage)
            .distinct()
            .forEach(cause -> logger.info(marker, "Failure reason: {}", cause));
        // The exception carries only the first failure.
        throw new BaseException(
            new TestExecutionMessage(
                FileDiagnostics.describeFile(renamedTestFile.file),
                testResult.failures.stream().findFirst().orElse(null)));
      }
    }
  }

  /**
   * Owns a temporary copy of the test source whose class is renamed to the temporary file's name,
   * so the compiled class differs from the original; close deletes the copy.
   */
  static final class RenamedTestFile implements AutoCloseable {
    public final Path file;
    public final String className;

    private RenamedTestFile(Path file, String className) {
      this.className = className;
      this.file = file;
    }

    /**
     * Example: for FooTest.java the old class name is FooTest, and createTempFile makes a file
     * named FooTest plus a generated part plus .java, whose name without .java becomes the new
     * class name. The assertions only run when assertions are enabled. A read, rename or write
     * failure is wrapped in a BaseException with RenameTestClassMessage.
     */
    public static RenamedTestFile create(Path testCode) {
      Path fileName = testCode.getFileName();
      assert fileName != null
          : "Path " + testCode + " has null filename, this method cannot process such paths";
      String oldFileName = fileName.toString();
      Matcher fileNameMatcher = Pattern.compile("(.*).java").matcher(oldFileName);
      boolean matches = fileNameMatcher.matches();
      assert matches
          : "Expected .java file, but got " + oldFileName;
      String oldClassName = fileNameMatcher.group(1);
      Path tempFile;
      String contents;
      try {
        tempFile = Files.createTempFile(oldClassName, ".java");
        // Lines are rejoined with the platform separator before ClassRenamer rewrites the class
        // name.
        contents = String.join(System.lineSeparator(), Files.readAllLines(testCode));
      } catch (IOException ioException) {
        throw new BaseException(new RenameTestClassMessage(oldClassName, ioException));
      }
      Path tempFileName = tempFile.getFileName();
      assert tempFileName != null
          : "createTempFile created an invalid temporary file with null name, full path " + tempFile;
      String newClassName = tempFileName.toString().replace(".java", "");
      String renamedContents;
      try {
        renamedContents = ClassRenamer.renameClass(contents, oldClassName, newClassName);
      } catch (BadLocationException e) {
        throw new BaseException(new RenameTestClassMessage(oldClassName, e));
      }
      try {
        // Writing a one-element collection adds a line separator after the contents.
        Files.write(tempFile, Collections.singleton(renamedContents));
      } catch (IOException ioException) {
        throw new BaseException(new RenameTestClassMessage(oldClassName, ioException));
      }
      return new RenamedTestFile(tempFile, newClassName);
    }

    @Override
    public final void close() {
      // Only the source copy is removed; class files written to outputDirectory stay.
      file.toFile().delete();
    }
  }
}
