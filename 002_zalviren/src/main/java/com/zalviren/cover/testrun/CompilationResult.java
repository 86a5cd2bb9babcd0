/*
 * Runs the Eclipse batch compiler in-process over a set of source files and turns its text output
 * into a structured result. compile builds the arguments, sends the compiler's output and error
 * text to one in-memory writer, then scans the lines twice: once for -Xemacs error lines, which
 * become CompilationError values, and once for unresolved-import messages. Error values also carry
 * the enclosing method when MethodLocator can find it.
 */
package com.zalviren.cover.testrun;

import com.zalviren.combiner.source.MethodLocator;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.system.CompilationError;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.shaded.org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IMethodBinding;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class CompilationResult {

  private static final Logger logger = LogConfig.getLoggerFor(CompilationResult.class);

  /**
   * The value BatchCompiler.compile returned; with -proceedOnError, class files can still be
   * written when this is false.
   */
  public final boolean succeeded;
  public final List<CompilationError> errors;
  /**
   * Names in the order their messages appear, with no duplicate removal.
   */
  public final List<String> unresolvedImports;

  private CompilationResult(
      boolean succeeded,
      List<CompilationError> errors,
      List<String> unresolvedImports) {
    this.succeeded = succeeded;
    this.errors = errors;
    this.unresolvedImports = unresolvedImports;
  }

  // Error lines as printed with -Xemacs: <file>:<line>: error: <message>
  private static final Pattern errorPattern = Pattern.compile("(.*\\.java):([0-9]*): error: (.*)$");
  /**
   * Used with find, so the message may sit anywhere in a line; the name stops at the first space,
   * e.g. "The import a.b.C cannot be resolved" gives a.b.C.
   */
  private static final Pattern importPattern =
      Pattern.compile("The import ([^ ]*) cannot be resolved");

  public static CompilationResult compile(
      Classpath classpath,
      Collection<File> inputs,
      Path outputDirectory,
      ComplianceLevel complianceLevel) {

    List<String> arguments = new LinkedList<>();

    arguments.add("-" + complianceLevel.getLevel());

    arguments.add("-proc:none");
    arguments.add("-g");
    // errorPattern depends on this format; without it no line matches and errors stays empty.
    arguments.add("-Xemacs");
    arguments.add("-verbose");
    arguments.add("-referenceInfo");
    arguments.add("-genericsignature");
    arguments.add("-proceedOnError");
    arguments.add("-d");
    arguments.add(outputDirectory.toString());
    if (!classpath.isEmpty()) {
      arguments.add("-cp");
      arguments.add(classpath.toClasspathString());
    }

    inputs.stream().map(File::toString).forEach(arguments::add);

    boolean succeeded;

    // Output and error share one writer so both kinds of message are scanned.
    try (StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter)) {

      succeeded =
          BatchCompiler.compile(
              arguments.toArray(new String[0]), printWriter, printWriter, null);

      String result = stringWriter.toString();
      // Splitting on \r?\n as well keeps a trailing carriage return out of the lines, where it
      // would stop the anchored error pattern from matching.
      List<String> lines = Arrays.asList(result.split("\r?\n"));

      List<CompilationError> errors =
          lines
              .stream()
              .map(errorPattern::matcher)
              .filter(Matcher::matches)
              .map(matcher -> toCompilationError(matcher, classpath))
              .collect(Collectors.toList());

      List<String> unresolvedImports =
          lines
              .stream()
              .map(importPattern::matcher)
              .filter(Matcher::find)
              .map(matcher -> matcher.group(1))
              .collect(Collectors.toList());
      return new CompilationResult(succeeded, errors, unresolvedImports);
    } catch (IOException e) {
      // Closing the StringWriter declares IOException; this path reports failure with empty lists.
      logger.warn("IO exception while running ECJ compiler", e);
      return new CompilationResult(false, new ArrayList<>(), new ArrayList<>());
    }
  }

  /**
   * Adds the declaring class's qualified name and the signature of the enclosing method when one
   * is found; a null result or a read failure gives the error without them.
   */
  private static CompilationError toCompilationError(Matcher matcher, Classpath classpath) {
    File file = new File(matcher.group(1));
    int lineNumber = Integer.parseInt(matcher.group(2));
    String message = matcher.group(3);

    try {
      IMethodBinding signature = MethodLocator.findEnclosingMethod(file.toPath(), lineNumber, classpath);
      if (signature != null) {
        return new CompilationError(
            file,
            lineNumber,
            message,
            signature.getDeclaringClass().getQualifiedName(),
            MethodLocator.describeSignature(signature));
      }
    } catch (IOException e) {
      logger.warn("IOException while reading signature of method from Class file", e);
    }
    return new CompilationError(file, lineNumber, message);
  }
}
